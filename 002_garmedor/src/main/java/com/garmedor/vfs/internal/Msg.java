/*
 * Holds the plugin's localized user-interface strings as public static fields. NLS fills these
 * fields from a properties bundle when the class is first loaded, so callers only read them.
 */
package com.garmedor.vfs.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Provides localization support for this plugin.
 */
public class Msg extends NLS
{
    /**
     * Because the bundle name is the fully qualified class name, NLS looks for Msg.properties in
     * this same package.
     */
    private static final String BUNDLE_NAME = Msg.class.getName();

    /**
     * Each field name must match a key in the bundle exactly, or NLS cannot assign a value to it.
     */
    public static String common_anonymous;

    // localizations for the remote resource dialog
    public static String RemoteResourceDialog_anonymous;
    public static String RemoteResourceDialog_clearSettings;
    public static String RemoteResourceDialog_connecting;
    public static String RemoteResourceDialog_connectSuccess;
    public static String RemoteResourceDialog_error;
    public static String RemoteResourceDialog_file;
    public static String RemoteResourceDialog_folder;
    public static String RemoteResourceDialog_hostTooltip;
    public static String RemoteResourceDialog_initialPath;
    public static String RemoteResourceDialog_invalidUri;
    public static String RemoteResourceDialog_options;
    public static String RemoteResourceDialog_optionsTooltip;
    public static String RemoteResourceDialog_passive;
    public static String RemoteResourceDialog_password;
    public static String RemoteResourceDialog_pathTooltip;
    public static String RemoteResourceDialog_port;
    public static String RemoteResourceDialog_portNumberOutOfRange;
    public static String RemoteResourceDialog_recent;
    public static String RemoteResourceDialog_saveTitle;
    public static String RemoteResourceDialog_scheme;
    /**
     * Each of these fields holds the display label for one URI scheme offered by the dialog.
     */
    public static String RemoteResourceDialog_scheme_ftp;
    public static String RemoteResourceDialog_scheme_ftps;
    public static String RemoteResourceDialog_scheme_http;
    public static String RemoteResourceDialog_scheme_https;
    public static String RemoteResourceDialog_scheme_sftp;
    public static String RemoteResourceDialog_scheme_webdav;
    public static String RemoteResourceDialog_selectKey;
    public static String RemoteResourceDialog_selectTitle;
    public static String RemoteResourceDialog_server;
    public static String RemoteResourceDialog_specifyPassphrase;
    public static String RemoteResourceDialog_ssh;
    public static String RemoteResourceDialog_sshTooltip;
    public static String RemoteResourceDialog_testConnection;
    public static String RemoteResourceDialog_unknownHost;
    public static String RemoteResourceDialog_userDir;
    public static String RemoteResourceDialog_username;
    
    // localizations for the resources factory
    public static String VfsResourceFactory_errNoResource;
    public static String VfsResourceFactory_errNoUsername;


    /**
     * The static initializer runs once, before any field is first read.
     */
    static
    {
        // Assigns each public static String field the bundle value whose key equals the field
        // name. Renaming a field therefore also requires renaming its key in the properties file.
        NLS.initializeMessages(BUNDLE_NAME, Msg.class);
    }
}
