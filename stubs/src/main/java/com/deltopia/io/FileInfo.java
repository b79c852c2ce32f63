/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.deltopia.io;

/**
 * Name, attributes, size and modification time of a file. Attribute bits: directory 0x1, link
 * 0x40, owner read/write/execute 0x10000/0x20000/0x40000, group 0x80000/0x100000/0x200000,
 * others 0x400000/0x800000/0x1000000, setuid 0x2000000, setgid 0x4000000, sticky 0x8000000.
 */
public final class FileInfo
{
    private final String name;
    private final int attributes;
    private final long size;
    private final long lastModifiedTime;

    public FileInfo(String name, int attributes, long size, long lastModifiedTime)
    {
        this.name = name;
        this.attributes = attributes;
        this.size = size;
        this.lastModifiedTime = lastModifiedTime;
    }

    public String name()
    {
        return name;
    }

    public int attributes()
    {
        return attributes;
    }

    public long size()
    {
        return size;
    }

    public long lastModifiedTime()
    {
        return lastModifiedTime;
    }

    public boolean hasPermission(int bit)
    {
        return (attributes & bit) != 0;
    }

    public boolean canRead()
    {
        return hasPermission(0x10000);
    }

    public boolean isSymbolicLink()
    {
        return hasPermission(0x40);
    }

    public FileInfo cloneUsingNewName(String newName)
    {
        return new FileInfo(newName, attributes, size, lastModifiedTime);
    }
}
