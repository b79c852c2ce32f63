/*
 * Builds a dialog in which the user composes a remote file or folder address from a scheme, host,
 * port, path, credentials and connection options, and returns it as a UriInfo. Each edit in the
 * host, port, path or username field, and each scheme or anonymous toggle, rebuilds the address
 * through constructUri and shows it in a bold read-only preview. Choosing a recent entry fills the
 * fields back in through uriInfoChanged. Extra options gather in one lazily created property map,
 * which constructUriInfo bundles into the result on OK or on a connection test. The setters for
 * the recent entry, charset, locale and line delimiter must be called before show(), because
 * createDialogArea reads them once.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.App;
import com.garmedor.Role;
import com.garmedor.UriInfo;
import com.garmedor.ui.Alerts;
import com.garmedor.ui.CharsetChooser;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.DelimiterChooser;
import com.garmedor.ui.IAlert;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UIUtil;
import com.garmedor.ui.dialogs.AlertTrayDialog;
import com.garmedor.ui.dialogs.IResourceDialog;
import com.garmedor.vfs.internal.Msg;
import com.garmedor.vfs.internal.SecurePrefsUtil;
import com.garmedor.vfs.internal.VfsContextId;
import com.garmedor.vfs.internal.VfsResourceFactory;
import com.deltopia.ObjectUtil;
import com.deltopia.StringUtil;
import com.deltopia.io.FileType;
import com.deltopia.io.FileUtil;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.UriUtil;
import com.deltopia.io.VfsUtil;
import com.deltopia.ui.DialogUtil;
import com.deltopia.util.OS;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.vfs2.provider.UriParser;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes") public class RemoteResourceDialog extends AlertTrayDialog
    implements
        IResourceDialog {

  private Button btnAnonym;
  private Combo cbRecent;
  private Combo cbScheme;
  private String charset;
  private Composite cmpHost;
  private Composite cmpPwd;
  private CharsetChooser csChooser;
  /**
   * True picks a file: the path loses its trailing slash, the result has type FILE, and the
   * charset and delimiter choosers are built. False picks a folder.
   */
  private final boolean fileDialog;
  /**
   * Each indicator label was added as an extra grid column of its parent. clearIndicators undoes
   * both the label and the column.
   */
  private Map<Control, Label> indicators = new LinkedHashMap<Control, Label>();
  private static final Logger LOG = LoggerFactory.getLogger(RemoteResourceDialog.class.getName());
  /**
   * Zero means not yet measured. The first setLabelWidthHint call measures it, and every
   * left-column label then reuses it so the fields line up.
   */
  private int labelWidthHint;
  private Locale locale;

  private DelimiterChooser leChooser;
  private String lineDelimiter;
  /**
   * Set only when its scheme is offered. It is shown when the dialog is built, and it is put at
   * the top of the recent combo.
   */
  private UriInfo mruUriInfo;

  /**
   * focusLost clears the selection so that only the focused field shows highlighted text.
   */
  private final FocusListener onFocus = new FocusListener() {

    public void focusGained(FocusEvent e) {
      Text txt = (Text) e.widget;
      if (txt.getEditable()) {
        txt.selectAll();
        // if there is no selection, than this connection was made by clicking in the text-field,
        // this must be remembered for mouseDown event to avoid over-selecting in this case
        boolean selected = txt.getSelectionText().trim().length() != 0;
        selections.put(txt, Boolean.valueOf(selected));
      }
    }

    public void focusLost(FocusEvent e) {
      ((Text) e.widget).setSelection(0, 0);
    }
  };

  /**
   * keyPressed fires before the typed character reaches the widget, so the preview is rebuilt in a
   * later runnable that sees the new text.
   */
  private KeyListener onKey = new KeyAdapter() {

    public void keyPressed(KeyEvent e) {
      e.widget.getDisplay().asyncExec(new Runnable() {

        public void run() {
          showUri();
        }
      });
    }
  };

  /**
   * Reselects once, because the flag is set to false afterwards, so later clicks place the caret
   * normally.
   */
  private final MouseAdapter onMouse = new MouseAdapter() {

    public void mouseDoubleClick(MouseEvent e) {
      ((Text) e.widget).selectAll();
    }

    public void mouseDown(MouseEvent e) {
      // if the text widget was selected on focus-gain let's over-select
      Text txt = (Text) e.widget;
      Boolean selected = selections.get(txt);
      if (selected != null) {
        if (selected.booleanValue()) {
          txt.selectAll();
          selections.put(txt, Boolean.valueOf(false));
        }
      }
    }
  };

  /**
   * True for opening, false for saving. It picks the title, allows the http and https schemes
   * together with fileDialog, and is passed to the CharsetChooser.
   */
  private final boolean open;

  private final IPreferenceStore prefs;
  /**
   * Holds every UriInfoKey option: credentials, SSH key and passphrase, passive mode, user-dir
   * root, charset or locale, and line ending. Access it through props(), because it starts out
   * null.
   */
  private Map<UriInfoKey, Object> props;
  /**
   * Kept index-aligned with the cbRecent items. The recent-combo listener maps a selection index
   * straight into this list.
   */
  private final List<UriInfo> recentUris = new ArrayList<UriInfo>();

  private final Role role;
  /**
   * Maps each display label to a scheme name. Insertion order sets the combo order, so a position
   * found by getSchemeIndex is also a cbScheme index.
   */
  Map<String, String> schemes = new LinkedHashMap<String, String>();
  private Map<Control, Boolean> selections = new HashMap<Control, Boolean>();
  private ToolBar tbOptions;
  private ToolBar tbSsh;
  /**
   * Holds the running connection test, guarded by this dialog's monitor. The thread clears it only
   * while it is still the current one.
   */
  private Thread thread;
  private Text txtHost;
  private Text txtPassword;
  private Text txtPath;
  private Text txtPort;
  private StyledText txtUri;
  private Text txtUsername;
  /**
   * Parsed form of the last loaded recent address. schemeChanged reads its port.
   */
  private URI uri;
  /**
   * Written by constructUriInfo (on OK or a test) and by uriInfoChanged. show() returns it only
   * after OK.
   */
  private UriInfo uriInfo;
  /**
   * Given in dialog units and converted to pixels for the host field's width hint.
   */
  private static final int HOST_WIDTH_HINT = 160;

  /**
   * The scheme list is filled here rather than in createDialogArea, because setMruUriInfo can be
   * called before the dialog opens and checks schemes through getSchemeIndex.
   */
  public RemoteResourceDialog(Role role, boolean fileDialog, boolean open, IPreferenceStore prefs) {
    super(
        UIUtil.getActiveWindowShell());
    this.role = role;
    this.fileDialog = fileDialog;
    this.open = open;
    this.prefs = prefs;

    fillSchemeList();
  }

  /**
   * Stored in props, which constructUriInfo hands to the resulting UriInfo.
   */
  public void addProperty(UriInfoKey key, Object property) {
    props().put(key, property);
  }

  /** Adds the uri of the specified {@code uriInfo} to the recent combo if its scheme is one of the
   * offered remote schemes.
   *
   * @param uriInfo the entry to add to the combo */
  private void addRecentUri(UriInfo uriInfo) {
    String uri = uriInfo.uri();
    String scheme = VfsUtil.hasRemoteScheme(uri) ? UriParser.extractScheme(uri) : "";
    // An address that is not remote yields an empty scheme, which matches no entry and is skipped.
    // The combo and recentUris grow together to keep their indices aligned.
    if (getSchemeIndex(scheme) != -1) {
      cbRecent.add(uri);
      recentUris.add(uriInfo);
    }
  }

  /**
   * Measures the initial-path label text in refCtrl's font. setLabelWidthHint uses the result as
   * the shared width for all left-hand labels.
   */
  private void calculateLabelWidthHint(Control refCtrl) {
    String label = NLS.bind(Msg.RemoteResourceDialog_initialPath, fileDialog
        ? Msg.RemoteResourceDialog_file : Msg.RemoteResourceDialog_folder);
    labelWidthHint = UIUtil.stringExtent(label, refCtrl);
  }

  @Override protected void cancelPressed() {
    super.cancelPressed();
  }

  /**
   * Every indicator label took a grid column. The column count goes down before the label is
   * disposed, and the parent is laid out again so the remaining cells close up.
   */
  private void clearIndicators() {
    Iterator<Label> it = indicators.values().iterator();
    while (it.hasNext()) {
      Control indicator = it.next();
      Composite parent = indicator.getParent();
      GridLayout gridLayout = (GridLayout) parent.getLayout();
      gridLayout.numColumns--;
      indicator.dispose();
      parent.layout();
    }
    indicators.clear();
  }

  @Override protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    UIUtil.setHelpContextId(newShell, VfsContextId.REMOTE_RESOURCE_DIALOG);
  }

  /**
   * Normalizes the typed path into an escaped absolute path. For a folder, "  docs\notes " becomes
   * "/docs/notes/". For a file, "/a/b.txt/" becomes "/a/b.txt". An empty field gives "/" for a
   * folder, but "" for a file, since the lone slash is trimmed.
   */
  private String constructPath(String path) {
    path = path.replace('\\', '/').trim().replaceAll("//", "/");

    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    if (fileDialog) {
      if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
    } else {
      if (!path.endsWith("/")) {
        path += "/";
      }
    }
    // Escapes the path while leaving '/' as a separator.
    path = UriUtil.escapeUriComponent(path, "/");
    return path;
  }

  private String constructUri(boolean mask) {
    // Credentials come from the fields alone, so cleared or anonymous ones are not sent.
    removeProperty(UriInfoKey.USERNAME);
    removeProperty(UriInfoKey.PASSWORD);
    if (!isAnonymous()) {
      String username = txtUsername.getText().trim();
      if (!username.isEmpty()) {
        addProperty(UriInfoKey.USERNAME, username);
      }
      String password = txtPassword.getText().trim();
      if (!password.isEmpty()) {
        addProperty(UriInfoKey.PASSWORD, password);
      }
    }

    String selectedScheme = getSelectedScheme();
    String uri = selectedScheme + "://";

    String portStr = txtPort.getText();
    // A port that fails verifyPort falls back to the scheme default. verifyPort may also show or
    // clear the out-of-range alert.
    int port = verifyPort(portStr) ? Integer.parseInt(portStr) : VfsUtil.getDefaultPort(uri);
    // A port equal to the scheme default is left out of the address, so typing the default and
    // leaving the field empty give the same result.
    if (port == VfsUtil.getDefaultPort(uri)) {
      portStr = "";
    } else {
      portStr = ':' + Integer.toString(port);
    }

    String host = getHost();
    host = host + portStr;

    String path = constructPath(txtPath.getText());

    if (host.length() == 0 && path.equals("/")) {
      uri = selectedScheme + "://";
    } else {
      uri += host + path;
    }

    return uri;
  }

  /**
   * Builds the result from the current fields and props, stores it in uriInfo, and saves any
   * password and SSH passphrase in secure preferences. uriInfoChanged later reads them back under
   * a key built from the address and username.
   */
  private UriInfo constructUriInfo() {
    String uriString = constructUri(false);
    FileType fileType = FileType.FOLDER;
    if (fileDialog) {
      String lineEnding = null;
      String encoding = null;
      // A selected charset takes precedence. The locale is used only when no charset is selected.
      // The other key goes, as the properties of a recent location may hold it.
      if (csChooser.isCharsetSelected()) {
        props().remove(UriInfoKey.LOCALE);
        encoding = csChooser.getSelectedCharset(false);
        if (!StringUtil.isEmpty(encoding)) {
          props().put(UriInfoKey.CHARSET, encoding);
        }
      } else {
        props().remove(UriInfoKey.CHARSET);
        Locale locale = csChooser.getSelectedLocale();
        if (locale != null) {
          props().put(UriInfoKey.LOCALE, locale);
        }
      }
      // The line ending is added only when one is chosen. An empty choice leaves any value loaded
      // from a recent entry in place.
      lineEnding = leChooser.getSelectedLineDelimiter();
      if (!StringUtil.isEmpty(lineEnding)) {
        props().put(UriInfoKey.LINE_ENDING, lineEnding);
      }
      fileType = FileType.FILE;
    }
    // The two null arguments are passed as they stand. props() supplies everything gathered so
    // far, including options from the recent entry and the menus.
    uriInfo = new UriInfo(uriString, fileType, null, null, props());

    String username = uriInfo.username();
    String password = uriInfo.password();
    String passphrase = uriInfo.sshPassphrase();
    // Empty values are not written, so an entry saved earlier under the same key stays in secure
    // preferences.
    if (!passphrase.isEmpty()) {
      SecurePrefsUtil.put(UriUtil.constructSshPassphrasePrefKey(uriString, username), passphrase);
    }
    if (!password.isEmpty()) {
      SecurePrefsUtil.put(UriUtil.constructUriPasswordPrefKey(uriString, username), password);
    }

    return uriInfo;
  }

  /**
   * Builds three rows: the anonymous checkbox across all columns, the username row, and the
   * password row. The password row takes the SSH toolbar as a third column, which schemeChanged
   * shows or hides.
   */
  private void createAuthenticationControls(Composite contents) {
    Composite cmpAuth = DialogUtil.createComposite(contents, 3, 769, false);
    btnAnonym = new Button(cmpAuth, SWT.CHECK);
    btnAnonym.setText(Msg.RemoteResourceDialog_anonymous);
    btnAnonym.setSelection(false);
    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    gridData.horizontalSpan = 3;
    btnAnonym.setLayoutData(gridData);

    cmpAuth = DialogUtil.createComposite(contents, 3, 769, false);
    Label label = new Label(cmpAuth, SWT.NONE);
    label.setText(Msg.RemoteResourceDialog_username);
    setLabelWidthHint(label);

    txtUsername = new Text(cmpAuth, SWT.BORDER);
    gridData = new GridData(SWT.FILL, 0, true, false);
    gridData.horizontalSpan = 2;
    txtUsername.setLayoutData(gridData);

    cmpPwd = DialogUtil.createComposite(contents, 3, 769, false);
    label = new Label(cmpPwd, SWT.NONE);
    label.setText(Msg.RemoteResourceDialog_password);
    setLabelWidthHint(label);

    txtPassword = new Text(cmpPwd, SWT.BORDER | SWT.PASSWORD);
    gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    txtPassword.setLayoutData(gridData);

    createSshToolbar(cmpPwd);
    cmpPwd.layout();
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // On OSX, Cancel is placed before OK. Elsewhere OK comes first. OK is the default button on
    // both.
    if (OS.OSX) {
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
      createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    } else {
      createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }
  }

  /**
   * Puts the encoding and delimiter choosers in one two-column composite, so each label sits
   * beside its chooser.
   */
  private void createCharsetChooser(Composite contents, IPreferenceStore prefs) {
    Composite cmpChooser = DialogUtil.createComposite(contents, 2, 769, false);
    createEncodingControls(cmpChooser, prefs);
    createDelimiterControls(cmpChooser, prefs);
  }

  @Override
  protected Control createContents(Composite parent) {
    Control contents = super.createContents(parent);
    // The minimum size is enforced after the base contents exist, so the measured size includes
    // every control.
    UIUtil.enforceMinDialogSize(getShell());
    return contents;
  }

  private void createDelimiterControls(Composite contents, IPreferenceStore prefs) {
    GridData gridData = new GridData();
    gridData.verticalAlignment = SWT.TOP;
    Label label = new Label(contents, SWT.NONE);
    label.setLayoutData(gridData);
    label.setText(UIMsg.FileDialog_delimiter);

    leChooser = new DelimiterChooser(contents, SWT.DROP_DOWN | SWT.READ_ONLY, false, true, prefs);
    gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
    leChooser.setLayoutData(gridData);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    // Order matters here. Controls are built before listeners are installed, and the scheme combo
    // is filled before the recent entry is applied, because uriInfoChanged selects a scheme index.
    // toggleAnonymousUser then syncs field enablement and the preview.
    Composite contents = (Composite) super.createDialogArea(parent);

    String segment = (fileDialog) ? Msg.RemoteResourceDialog_file
        : Msg.RemoteResourceDialog_folder;
    String titleFormat = open ? Msg.RemoteResourceDialog_selectTitle
        : Msg.RemoteResourceDialog_saveTitle;
    getShell().setText(NLS.bind(titleFormat, role.displayName(), segment));

    createUriControl(contents);
    createRecentControl(contents);
    DialogUtil.insertSpace(contents, true);
    createHostControls(contents);
    DialogUtil.insertSpace(contents, true);
    createAuthenticationControls(contents);

    if (fileDialog) {
      DialogUtil.insertSpace(contents, true);
      createCharsetChooser(contents, prefs);
      // A preset locale is preferred over a preset charset, matching how constructUriInfo keeps
      // only one of the two keys.
      if (locale != null) {
        csChooser.setSelectedLocale(locale);
      } else if (!StringUtil.isEmpty(charset)) {
        csChooser.setSelectedCharset(charset);
      }
      if (!StringUtil.isEmpty(lineDelimiter)) {
        leChooser.setSelectedDelimiter(lineDelimiter);
      }
    }

    createTestControl(contents);

    installListeners();

    // now for the drop-down combos
    fillSchemeCombo();
    fillRecentCombo();

    // if some old address was remembered that needs to be displayed
    if (mruUriInfo != null) {
      // Fills every field from the remembered entry, including its scheme, port and credentials.
      uriInfoChanged(mruUriInfo);
    }

    toggleAnonymousUser();

    // the uri preview is read-only and should not take focus via tab
    DialogUtil.removeControlFromTabOrder(txtUri, contents);

    applyDialogFont(contents);
    return contents;
  }

  private void createEncodingControls(Composite contents, IPreferenceStore prefs) {
    GridData gridData = new GridData();
    gridData.verticalAlignment = SWT.TOP;
    Label label = new Label(contents, SWT.NONE);
    label.setLayoutData(gridData);
    label.setText(UIMsg.FileDialog_encoding);

    // The open flag is passed through, so the chooser can behave differently for opening and
    // saving.
    csChooser = new CharsetChooser(contents, SWT.DROP_DOWN | SWT.READ_ONLY, false, open, prefs);
    gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
    csChooser.setLayoutData(gridData);
  }

  private void createHostControls(Composite contents) {
    Composite cmpScheme = DialogUtil.createComposite(contents, 4, 769, false);
    Label label = new Label(cmpScheme, SWT.NONE);
    label.setText(Msg.RemoteResourceDialog_scheme);
    setLabelWidthHint(label);

    cbScheme = new Combo(cmpScheme, SWT.READ_ONLY | SWT.BORDER | SWT.DROP_DOWN);
    cbScheme.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    label = new Label(cmpScheme, SWT.NONE);
    label.setText(Msg.RemoteResourceDialog_port);
    txtPort = new Text(cmpScheme, SWT.BORDER);
    GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
    // Wide enough for five digits, the most a port up to 65535 needs.
    gd.widthHint = UIUtil.stringExtent("99999", txtPort);
    txtPort.setLayoutData(gd);

    cmpHost = DialogUtil.createComposite(contents, 3, 769, false);
    label = new Label(cmpHost, SWT.NONE);
    label.setText(Msg.RemoteResourceDialog_server);
    setLabelWidthHint(label);

    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gd.widthHint = convertHorizontalDLUsToPixels(HOST_WIDTH_HINT);
    txtHost = new Text(cmpHost, SWT.BORDER);
    txtHost.setLayoutData(gd);

    createOptionsToolbar(cmpHost);
    cmpHost.layout();

    // Four columns, with the path text spanning three, so its left edge lines up with the fields
    // in the rows above.
    Composite cmpPath = DialogUtil.createComposite(contents, 4, 769, false);
    label = new Label(cmpPath, SWT.NONE);
    String type = fileDialog ? Msg.RemoteResourceDialog_file : Msg.RemoteResourceDialog_folder;
    label.setText(NLS.bind(Msg.RemoteResourceDialog_initialPath, type));
    setLabelWidthHint(label);

    txtPath = new Text(cmpPath, SWT.BORDER);
    gd = new GridData(SWT.FILL, 0, true, false);
    gd.horizontalSpan = 3;
    txtPath.setLayoutData(gd);

    String resourceType = type.toLowerCase();
    txtPath.setToolTipText(NLS.bind(Msg.RemoteResourceDialog_pathTooltip, resourceType));
  }

  /**
   * Rebuilt on each click of the Options item, so it reflects the current scheme and props.
   * Passive mode appears only for ftp. Both checks default to selected when their property is
   * absent, and each toggle stores a Boolean property.
   */
  private Menu createOptionsMenu(Composite parent) {
    assert parent != null;
    Menu menu = new Menu(parent);

    String scheme = getSelectedScheme();
    if ("ftp".equals(scheme)) {
      final MenuItem miPassive = new MenuItem(menu, SWT.CHECK);
      miPassive.setText(Msg.RemoteResourceDialog_passive);
      boolean passive = true;
      Boolean sel = (Boolean) getProperty(UriInfoKey.PASSIVE_MODE);
      if (sel != null) {
        passive = sel.booleanValue();
      }
      miPassive.setSelection(passive);
      miPassive.addSelectionListener(new SelectionAdapter() {

        @Override
        public void widgetSelected(SelectionEvent e) {
          addProperty(UriInfoKey.PASSIVE_MODE, miPassive.getSelection());
        }
      });
    }

    assert "ftp".equals(scheme) || "sftp".equals(scheme) || "ftps".equals(scheme);
    final MenuItem miUserRoot = new MenuItem(menu, SWT.CHECK);
    miUserRoot.setText(Msg.RemoteResourceDialog_userDir);
    boolean selection = true;
    Boolean sel = (Boolean) getProperty(UriInfoKey.USER_DIR_ROOT);
    if (sel != null) {
      selection = sel.booleanValue();
    }
    miUserRoot.setSelection(selection);
    miUserRoot.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        addProperty(UriInfoKey.USER_DIR_ROOT, miUserRoot.getSelection());
      }
    });

    return menu;
  }

  /**
   * The drop-down item opens the options menu just below itself. The item's bounds are converted
   * from toolbar coordinates to display coordinates before the menu is positioned.
   */
  private void createOptionsToolbar(final Composite parent) {
    assert parent != null;
    tbOptions = new ToolBar(parent, SWT.NONE);
    GridData gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
    tbOptions.setLayoutData(gridData);
    final ToolItem item = new ToolItem(tbOptions, SWT.DROP_DOWN);
    item.setText(Msg.RemoteResourceDialog_options);
    item.setToolTipText(Msg.RemoteResourceDialog_optionsTooltip);
    item.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        Rectangle rect = item.getBounds();
        Point pos = new Point(rect.x, rect.y + rect.height);
        pos = tbOptions.toDisplay(pos);
        Menu menu = createOptionsMenu(parent);
        menu.setLocation(pos.x, pos.y);
        menu.setVisible(true);
      }
    });

    tbOptions.pack();
  }

  private void createRecentControl(Composite contents) {
    Composite cmpRecent = DialogUtil.createComposite(contents, 2, 769, false);
    Label label = new Label(cmpRecent, SWT.NONE);
    label.setText(Msg.RemoteResourceDialog_recent);
    cbRecent = new Combo(cmpRecent, SWT.READ_ONLY | SWT.BORDER | SWT.DROP_DOWN);
    cbRecent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
  }

  /**
   * Unlike the options menu, this menu is built once. Choosing a key file stores SSH_KEY only when
   * the chosen path is an existing regular file, and any other result, such as a cancelled dialog,
   * removes it.
   */
  private void createSshToolbar(Composite contents) {
    tbSsh = new ToolBar(contents, SWT.NONE);
    GridData gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
    tbSsh.setLayoutData(gridData);

    final Menu menu = new Menu(contents);
    MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
    menuItem.setText(Msg.RemoteResourceDialog_selectKey);
    menuItem.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        String userHome = System.getProperty("user.home");
        String sshFolder = userHome + "/.ssh";
        // Starts the file dialog in ~/.ssh with "id_rsa" suggested, or in the home folder when
        // ~/.ssh does not exist.
        if (!FileUtil.absolutelyExists(sshFolder)) sshFolder = userHome;

        FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN | SWT.SHEET);
        if (FileUtil.absolutelyExists(sshFolder)) {
          fileDialog.setFilterPath(sshFolder);
          fileDialog.setFileName("id_rsa");
        }
        String path = fileDialog.open();
        if (FileUtil.absolutelyExists(path)) {
          File file = new File(path);
          if (file.isFile()) {
            addProperty(UriInfoKey.SSH_KEY, path);
          } else {
            removeProperty(UriInfoKey.SSH_KEY);
          }
        } else {
          removeProperty(UriInfoKey.SSH_KEY);
        }
      }
    });

    menuItem = new MenuItem(menu, SWT.PUSH);
    menuItem.setText(Msg.RemoteResourceDialog_specifyPassphrase);
    menuItem.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        // Pre-fills only from the remembered recent entry, not from a passphrase set earlier in
        // this session. The property changes only when the dialog returns OK.
        PassphraseDialog dialog = new PassphraseDialog(getShell());
        String passphrase = "";
        if (mruUriInfo != null) {
          passphrase = mruUriInfo.sshPassphrase();
          if (!passphrase.isEmpty()) {
            dialog.setPassphrase(passphrase);
          }
        }
        if (dialog.open() == IDialogConstants.OK_ID) {
          passphrase = dialog.getPassphrase();
          addProperty(UriInfoKey.SSH_PASSPHRASE, passphrase);
        }
      }
    });

    // The tool item is created before the clear-settings entry so that entry's listener can reset
    // the item's tooltip, which uriInfoChanged may have set to a key path.
    final ToolItem item = new ToolItem(tbSsh, SWT.DROP_DOWN);
    menuItem = new MenuItem(menu, SWT.PUSH);
    menuItem.setText(Msg.RemoteResourceDialog_clearSettings);
    menuItem.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        removeProperty(UriInfoKey.SSH_KEY);
        removeProperty(UriInfoKey.SSH_PASSPHRASE);
        item.setToolTipText(Msg.RemoteResourceDialog_sshTooltip);
      }
    });

    item.setText(Msg.RemoteResourceDialog_ssh);
    item.setToolTipText(Msg.RemoteResourceDialog_sshTooltip);
    item.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        Rectangle rect = item.getBounds();
        Point pos = new Point(rect.x, rect.y + rect.height);
        pos = tbSsh.toDisplay(pos);
        menu.setLocation(pos.x, pos.y);
        menu.setVisible(true);
      }
    });

    tbSsh.pack();
  }

  /**
   * The button sits right-aligned in a single-column row and starts testConnection.
   */
  private void createTestControl(Composite contents) {
    Composite cmpTest = DialogUtil.createComposite(contents, 1, 769, false);
    Button btnTest = new Button(cmpTest, SWT.NONE);
    btnTest.setText(Msg.RemoteResourceDialog_testConnection);
    btnTest.setLayoutData(new GridData(SWT.END, SWT.NONE, true, false));
    btnTest.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        testConnection();
      }
    });
  }

  private void createUriControl(Composite contents) {
    // Read-only, wrapping text with the parent's background, so the address preview reads like a
    // label. showUri fills it in bold.
    txtUri = new StyledText(contents, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
    GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    txtUri.setLayoutData(gd);
    txtUri.setBackground(contents.getBackground());
  }

  @SuppressWarnings("unchecked")
  private void fillRecentCombo() {
    FileType type = (fileDialog) ? FileType.FILE : FileType.FOLDER;
    List<UriInfo> mruUris = (List<UriInfo>) (List) App.instance().sessionBoss()
        .recentUriInfos(type, role);
    for (UriInfo u : mruUris) {
      addRecentUri(u);
    }
    if (cbRecent.getItemCount() > 0) {
      selectMruUriInRecentCombo();
    }
  }

  private void fillSchemeCombo() {
    String[] items = schemes.keySet().toArray(new String[schemes.size()]);
    cbScheme.setItems(items);
    // The first scheme is the default until a recent entry selects another one. Every item is
    // shown without scrolling.
    cbScheme.select(0);
    cbScheme.setVisibleItemCount(cbScheme.getItemCount());
  }

  /**
   * Insertion order is the combo order. http and https are offered only when opening a file, and
   * webdav is always last.
   */
  private void fillSchemeList() {
    schemes.put(Msg.RemoteResourceDialog_scheme_ftp, "ftp");
    schemes.put(Msg.RemoteResourceDialog_scheme_sftp, "sftp");
    schemes.put(Msg.RemoteResourceDialog_scheme_ftps, "ftps");

    if (open && fileDialog) {
      schemes.put(Msg.RemoteResourceDialog_scheme_http, "http");
      schemes.put(Msg.RemoteResourceDialog_scheme_https, "https");
    }
    schemes.put(Msg.RemoteResourceDialog_scheme_webdav, "webdav");
  }

  /**
   * The filter methods of IResourceDialog have no meaning for a remote address here. The getters
   * return null and the setters ignore their input.
   */
  public String[] getFilterExtensions() {
    return null;
  }

  public String[] getFilterNames() {
    return null;
  }

  public String getFilterPath() {
    return null;
  }

  private String getHost() {
    String host = getSelectedScheme() + "://";
    String text = txtHost.getText().trim();
    if (text.startsWith(host)) {
      text = text.substring(host.length(), text.length());
    }
    if (text.endsWith("/")) {
      text = text.substring(0, text.length() - 1);
    }
    return text;
  }

  private String getMruUriInfo() {
    return (mruUriInfo != null) ? mruUriInfo.uri() : "";
  }

  public Object getProperty(UriInfoKey key) {
    return props().get(key);
  }

  /**
   * Uses the explicit port of the parsed address when it has one. Otherwise it uses the default
   * for that address's scheme, or for the selected scheme when uri is null.
   */
  private int getPort(URI uri) {
    int port = (uri != null) ? uri.getPort() : -1;
    if (port != -1) return port;

    String scheme = (uri != null) ? uri.getScheme() : getSelectedScheme();
    return VfsUtil.getDefaultPort(scheme);
  }

  /**
   * Lowercases the scheme and treats null as a string before comparing it with the map values.
   * "FTP" gives 0, and an unknown scheme gives -1.
   */
  private int getSchemeIndex(String scheme) {
    scheme = StringUtil.getSafeString(scheme).toLowerCase();
    Iterator<Map.Entry<String, String>> it = schemes.entrySet().iterator();
    int index = 0;
    while (it.hasNext()) {
      Map.Entry<String, String> entry = it.next();
      if (entry.getValue().equals(scheme)) return index;
      index++;
    }
    return -1;
  }

  /** @return the currently selected scheme from the combobox */
  private String getSelectedScheme() {
    // Looks up the scheme name by the combo's display label.
    return schemes.get(cbScheme.getText());
  }

  @Override
  protected int getShellStyle() {
    // Makes the dialog resizable, and on platforms that support it, a sheet attached to its
    // parent.
    return super.getShellStyle() | SWT.RESIZE | SWT.SHEET;
  }

  @Override
  protected void initializeBounds() {
    showUri();
    getShell().layout(true, true);
    super.initializeBounds();
  }

  /**
   * The scheme listener passes null, so schemeChanged resets the port to the new scheme's default.
   * The password field gets no key listener, because the password never appears in the preview
   * string.
   */
  private void installListeners() {
    cbRecent.addListener(SWT.Selection, new Listener() {

      public void handleEvent(Event e) {
        int index = cbRecent.getSelectionIndex();
        UriInfo address = (index == -1) ? null : recentUris.get(index);
        uriInfoChanged(address);
      }
    });
    cbScheme.addListener(SWT.Selection, new Listener() {

      public void handleEvent(Event event) {
        schemeChanged(null);
      }
    });
    btnAnonym.addListener(SWT.Selection, new Listener() {

      public void handleEvent(Event event) {
        toggleAnonymousUser();
      }
    });
    txtHost.addKeyListener(onKey);
    txtPath.addKeyListener(onKey);
    txtPort.addKeyListener(onKey);
    txtUsername.addKeyListener(onKey);

    // helper listeners to make it consistent
    txtHost.addFocusListener(onFocus);
    txtHost.addMouseListener(onMouse);
    txtPort.addFocusListener(onFocus);
    txtPort.addMouseListener(onMouse);
    txtPath.addFocusListener(onFocus);
    txtPath.addMouseListener(onMouse);
    txtUsername.addFocusListener(onFocus);
    txtUsername.addMouseListener(onMouse);
    txtPassword.addFocusListener(onFocus);
    txtPassword.addMouseListener(onMouse);
  }

  private boolean isAnonymous() {
    return btnAnonym.getSelection();
  }

  @Override
  protected void okPressed() {
    // The result is built, and secrets are saved, before the dialog closes, so show() can return
    // it.
    constructUriInfo();
    super.okPressed();
  }

  /**
   * Created on first use, so callers never see a null map.
   */
  private Map<UriInfoKey, Object> props() {
    if (props == null) {
      props = new HashMap<UriInfoKey, Object>(2);
    }
    return props;
  }

  public void removeProperty(UriInfoKey key) {
    props().remove(key);
  }

  /**
   * Resets the port text, overwriting any custom port, and refreshes the preview. It then shows
   * the SSH toolbar only for sftp, and the options toolbar only for ftp, sftp and ftps. Each
   * toggle sets the layout's exclude flag and its parent's column count together, and the whole
   * shell is laid out again.
   */
  private void schemeChanged(URI uri) {
    String scheme = getSelectedScheme();
    int port = getPort(uri);
    txtPort.setText(Integer.toString(port));

    showUri();
    boolean ssh = "sftp".equals(scheme);
    GridData gridData = (GridData) tbSsh.getLayoutData();
    gridData.exclude = !ssh;

    GridLayout gridLayout = (GridLayout) cmpPwd.getLayout();
    gridLayout.numColumns = (ssh) ? 3 : 2;

    String tooltip = NLS.bind(Msg.RemoteResourceDialog_hostTooltip, scheme + "://");
    txtHost.setToolTipText(tooltip);

    boolean vis = ("sftp".equals(scheme) || "ftp".equals(scheme) || "ftps".equals(scheme));
    gridData = (GridData) tbOptions.getLayoutData();
    gridData.exclude = !vis;

    gridLayout = (GridLayout) cmpHost.getLayout();
    gridLayout.numColumns = (vis) ? 3 : 2;

    getShell().layout(true, true);
  }

  /**
   * When the remembered entry is not already first, it is inserted at index 0 of both the combo
   * and recentUris, keeping them aligned, and then selected.
   */
  private void selectMruUriInRecentCombo() {
    if (mruUriInfo == null) return;

    String uri = getMruUriInfo();
    assert !uri.isEmpty();

    if (recentUris.indexOf(mruUriInfo) == 0) {
      cbRecent.select(0);
    } else {
      cbRecent.add(uri, 0);
      // keep the list in step with the combo items
      recentUris.add(0, mruUriInfo);
      cbRecent.select(0);
      cbRecent.setVisibleItemCount(cbRecent.getItemCount());
    }
  }

  /**
   * Sets the checkbox in code and then applies its effects, because a programmatic selection fires
   * no Selection event.
   */
  private void setAnonymous(boolean anonymous) {
    btnAnonym.setSelection(anonymous);
    toggleAnonymousUser();
  }

  public void setFilterExtensions(String[] extensions) {}

  public void setFilterNames(String[] names) {}

  public void setFilterPath(String path) {}

  /**
   * The width is measured from the first label passed in and reused for each later label.
   */
  private void setLabelWidthHint(Control label) {
    if (labelWidthHint == 0) {
      calculateLabelWidthHint(label);
    }
    GridData gd = new GridData();
    gd.widthHint = labelWidthHint;
    label.setLayoutData(gd);
  }

  /**
   * Ignored unless the address has an offered remote scheme. A non-empty property map is copied
   * into a new HashMap, so later edits to props leave the entry's own map untouched.
   */
  public void setMruUriInfo(UriInfo mruUriInfo) {
    String uri = mruUriInfo.uri();
    String scheme = VfsUtil.hasRemoteScheme(uri) ? UriParser.extractScheme(uri) : "";

    if (getSchemeIndex(scheme) != -1) {
      this.mruUriInfo = mruUriInfo;
      Map<UriInfoKey, Object> props = this.mruUriInfo.properties();
      if (!props.isEmpty()) {
        this.props = new HashMap<UriInfoKey, Object>(props);
      }
    }
  }

  /**
   * The setters for charset, line delimiter and locale only store their value, and
   * createDialogArea applies it. A locale set here is preferred over a charset.
   */
  public void setSelectedCharset(String charset) {
    this.charset = charset;
  }

  public void setSelectedLineDelimiter(String lineEnding) {
    this.lineDelimiter = lineEnding;
  }

  public void setSelectedLocale(Locale locale) {
    this.locale = locale;
  }

  public void setShowLineDelimiter(boolean showLineEnding) {}

  public void setTitle(String title) {}

  /**
   * Returns the UriInfo built in okPressed when the dialog ends with OK, and null otherwise.
   */
  public UriInfo show() {
    boolean ok = (open() == IDialogConstants.OK_ID);
    return (ok) ? uriInfo : null;
  }

  private void showIndicator(Control refCtrl) {}

  /**
   * Can be called from any thread. On the UI thread the alert is shown directly. Otherwise it runs
   * through syncExec, and the shell is checked again there because it may have closed in the
   * meantime.
   */
  private void showTestResult(final Shell shell, final boolean append, final String message,
      final int alertType, final Control refCtrl) {
    if (shell.isDisposed()) return;

    if (Thread.currentThread().equals(shell.getDisplay().getThread())) {
      showAlert(append, message, alertType);
      if (refCtrl != null) {
        showIndicator(refCtrl);
      }
    } else {
      shell.getDisplay().syncExec(new Runnable() {

        public void run() {
          if (!shell.isDisposed()) {
            showAlert(append, message, alertType);
            if (refCtrl != null) {
              showIndicator(refCtrl);
            }
          }
        }
      });
    }
  }

  /**
   * Uses the raw host text, including any typed scheme prefix, in the message.
   */
  private void showUnknownHostError() {
    String message = NLS.bind(Msg.RemoteResourceDialog_unknownHost, txtHost.getText());
    showTestResult(getShell(), true, message, 1, txtHost);
  }

  /**
   * Rebuilds the address from the fields and shows all of it in bold.
   */
  private void showUri() {
    String uri = constructUri(true);
    txtUri.setText(uri);

    StyleRange range = new StyleRange();
    range.start = 0;
    range.length = uri.length();
    range.fontStyle = SWT.BOLD;

    txtUri.setStyleRange(range);
  }

  /**
   * Does nothing when the host field is empty. Otherwise it builds the UriInfo, which also saves
   * secrets, and resolves the host name on the UI thread. A failed lookup or parse reports an
   * unknown host. Resolving the remote file then runs on a daemon thread, which reports through
   * showTestResult.
   */
  private void testConnection() {
    if (StringUtil.isEmpty(txtHost.getText())) return;

    final Shell shell = getShell();
    showAlert(true, NLS.bind(Msg.RemoteResourceDialog_connecting, cbScheme.getText()), 2);

    // remove previous error indicators
    clearIndicators();

    final String scheme = getSelectedScheme();
    // The thread field is read and written under the dialog's monitor. A test thread that finishes
    // takes the same lock to clear the field.
    synchronized (this) {
      constructUriInfo();

      try {
        URI uri = new URI(uriInfo.uri(), true);
        InetAddress.getByName(uri.getHost());
      } catch (UnknownHostException e) {
        showUnknownHostError();
        return;
      } catch (URIException e) {
        showUnknownHostError();
        return;
      }

      thread = new Thread() {

        @Override
        public void run() {
          try {
            try {
              // An IMAGINARY type means the address resolves but nothing exists there, so the
              // error is tied to the path field.
              if (VfsResourceFactory.staticResolveFile(uriInfo)
                  .getType() == org.apache.commons.vfs2.FileType.IMAGINARY) {
                String message = Msg.RemoteResourceDialog_invalidUri;
                showTestResult(shell, true, message, 1, txtPath);
                return;
              }
            } catch (IOException fse) {
              String message = Alerts.fetchErrorMessage(fse);
              // A message containing " as user " is reported against both the username and
              // password fields, since either can cause it.
              if (message.indexOf(" as user ") != -1) {
                showTestResult(shell, true, message, 1, txtUsername);
                showTestResult(shell, true, message, 1, txtPassword);
                return;
              }
              showTestResult(shell, true, message, 1, null);
              return;
            } catch (Exception e) {
              System.err.println(e);
              showTestResult(shell, true, Alerts.fetchErrorMessage(e), 1, null);
              return;
            }

            String format = Msg.RemoteResourceDialog_connectSuccess;
            String message = NLS.bind(format, scheme);

            showTestResult(shell, true, message, 2, null);
          } finally {
            synchronized (RemoteResourceDialog.this) {
              // A newer test may have replaced this thread, and only the current thread clears the
              // field.
              if (thread == Thread.currentThread()) {
                thread = null;
              }
            }
          }
        }
      };
      // Daemon, so an unfinished test does not keep the JVM running after the dialog closes.
      thread.setDaemon(true);
      thread.start();
    }
  }

  /**
   * Disables the credential fields but keeps their text. constructUri ignores them while the box
   * is checked, so the preview and the result leave them out.
   */
  private void toggleAnonymousUser() {
    Control[] controls = new Control[] { txtUsername, txtPassword };
    ControlUtil.enableControls(controls, !btnAnonym.getSelection());
    showUri();
  }

  /**
   * Fills the fields from a recent entry. Its properties are merged into the current props, so
   * keys absent from the entry keep their earlier values. A parse failure is logged after the
   * merge, and the fields already set stay as they are.
   */
  @SuppressWarnings("unchecked") private void uriInfoChanged(UriInfo uriInfo) {
    assert uriInfo != null;
    this.uriInfo = uriInfo;
    Map<UriInfoKey, Object> props = uriInfo.properties();
    if (!props.isEmpty()) {
      this.props = props();
      this.props.putAll(props);
    }
    String uri = uriInfo.uri();
    if (StringUtil.isEmpty(uri)) return;

    try {
      boolean escaped = UriUtil.isEscaped(uri);
      this.uri = new URI(uri, escaped);
      String username = uriInfo.username();
      String password = "";
      if (!username.isEmpty()) {
        // Builds the same kind of secure-preference key that constructUriInfo used to save the
        // password, so a saved password is restored for this address and username.
        String passKey = UriUtil.constructUriPasswordPrefKey(uri, username);
        password = SecurePrefsUtil.get(passKey, "");
      }
      // An empty username, or "anonymous" in any letter case, checks the anonymous box and leaves
      // the credential fields unchanged.
      boolean anonymous = StringUtil.isEmpty(username) || username.equalsIgnoreCase("anonymous");
      String path = StringUtil.getSafeString(this.uri.getPath());

      if (anonymous) {
        setAnonymous(true);
      } else {
        setAnonymous(false);
        txtUsername.setText(username);
        txtPassword.setText(password);
      }
      txtPath.setText(path);

      txtHost.setText(StringUtil.getSafeString(this.uri.getHost()));

      // The loaded scheme is selected first, as schemeChanged lays out its toolbars.
      int selectedIndex = getSchemeIndex(this.uri.getScheme());
      if (selectedIndex != -1) {
        cbScheme.select(selectedIndex);
      }

      schemeChanged(this.uri);

      // Item 0 is the SSH drop-down. Its tooltip shows the stored key path, if any.
      ToolItem tool = tbSsh.getItem(0);
      String key = (String) uriInfo.property(UriInfoKey.SSH_KEY, "");
      if (!key.isEmpty()) {
        tool.setToolTipText(key);
      }

      String tooltip = NLS.bind(Msg.RemoteResourceDialog_hostTooltip,
          this.uri.getScheme() + "://");
      txtHost.setToolTipText(tooltip);
    } catch (URIException e) {
      LOG.error("Couldn't create URI for " + uri, e);
    }
  }

  /**
   * Returns false without an alert for an empty field. A value outside 0 to 65535, or one that is
   * not a number, shows the out-of-range alert, so "70000" returns false and constructUri falls
   * back to the default port.
   */
  private boolean verifyPort(String port) {
    if (StringUtil.isEmpty(port)) return false;

    try {
      int portNumber = Integer.parseInt(txtPort.getText());
      if (portNumber < 0 || portNumber > 65535) throw new NumberFormatException();

      IAlert alert = alert();
      String message = alert != null ? alert.getText() : null;
      // Clears the alert only when the one shown is the out-of-range message, so other alerts stay
      // visible.
      if (ObjectUtil.areEqual(message, Msg.RemoteResourceDialog_portNumberOutOfRange)) {
        showAlert(false, "", 0);
      }
      return true;
    } catch (NumberFormatException x) {
      showAlert(true, Msg.RemoteResourceDialog_portNumberOutOfRange, 1);
      LOG.error(null, x);
    }
    return false;
  }
}
