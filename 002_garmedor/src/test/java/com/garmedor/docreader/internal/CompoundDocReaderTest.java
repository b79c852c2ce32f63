/*
 * Feeds an OLE2 workbook, built in memory with POI, to the compound document reader and expects
 * both the sheet name and the cell text in the extracted text. It also expects a failure of the
 * input stream itself to come back as an IOException.
 */
package com.garmedor.docreader.internal;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

class CompoundDocReaderTest
{
    @Test
    void extractsTheTextOfAnOle2Workbook() throws Exception
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (HSSFWorkbook workbook = new HSSFWorkbook())
        {
            workbook.createSheet("Stock").createRow(0).createCell(0).setCellValue("Pears");
            workbook.write(bytes);
        }
        // The reader comes from the factory here but is constructed directly in the second test.
        final String text = new CompoundDocReaderFactory().createReader().extractText(new ByteArrayInputStream(bytes.toByteArray()));
        assertTrue(text.contains("Stock") && text.contains("Pears"), text);
    }

    @Test
    void aDocumentThatCannotBeReadIsAnError() throws Exception
    {
        // The stream fails on its very first read, so the reader cannot get even the document
        // header.
        final InputStream failing = new InputStream()
        {
            @Override
            public int read() throws java.io.IOException
            {
                throw new java.io.IOException("broken");
            }
        };
        assertThrows(IOException.class, () -> new CompoundDocReader().extractText(failing));
    }
}
