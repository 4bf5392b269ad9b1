/*
 * Builds and handles the input forms for login, new-account registration, phone-number entry,
 * reconnect confirmation, gateway activation, group-chat invitation and contact add/edit. A single
 * shared instance owns one current Form at a time: each build method replaces it, records the mode
 * in the static mode field, attaches the shared Back command and an OK command, and registers
 * itself as listener. commandAction sends OK to submit, which branches on mode, reads items by
 * their append position, validates them and passes the values to the connection object, clearing
 * mode in most branches. New-account registration takes two steps: its fields are kept in
 * accountFields and used again when the phone-number form is submitted.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class FormScreen implements CommandListener {

    /**
     * Values kept in mode and tested by submit and commandAction; -1 means no form is active.
     */
    public static final int MODE_ACTIVATION = 0;
    public static final int MODE_CONTACT_ADD = 1;
    public static final int MODE_CONTACT_EDIT = 2;
    public static final int MODE_LOGIN = 4;
    public static final int MODE_SETTINGS_ACCOUNT_NEW = 5;
    public static final int MODE_RECONNECT = 6;
    public static final int MODE_GROUP_CHAT_INVITATION = 7;
    public static final int MODE_SETTINGS_ACCOUNT_PHONENUMBER = 8;

    public static int mode = -1;
    /**
     * Looked up from SettingsScreen.accounts when the activation form is built; its id and type
     * are passed to registerGateway on submit.
     */
    private NetworkService pendingAccount; //activation
    /**
     * Room JID kept between showing the invitation and accepting it; cleared after joining.
     */
    private String pendingJid;
    /**
     * Replaced by each build, and commandAction compares by identity, so only the latest form's OK
     * command submits.
     */
    private Command okCommand;
    private Command backCommand = new Command("Back", Command.BACK, 2);
    private Form form;
    private static FormScreen instance;
        private Papla papla;
    /**
     * Login, password, repeated password, email and server from the new-account step, in append
     * order; while non-null it changes how the phone-number form's Back and submit behave, and it
     * refills login and email when the new-account form is rebuilt.
     */
    public String[] accountFields = null;

    public static FormScreen getInstance() {
        if (instance == null) instance = new FormScreen();
        return instance;
    }

    private FormScreen() {


        papla = Papla.getInstance();
    }

    /**
     * Submit reads items by index, so the append order in each branch must match the indices used
     * there.
     */
    public Form buildForm(int mode) {
        form = new Form("");
        FormScreen.mode = mode;


        if (mode == FormScreen.MODE_LOGIN) {
            form.setTitle("Login");
            form.append(new TextField("Login", papla.getResources().login, 25, TextField.URL));
            form.append(new TextField("Password", null, 25, TextField.PASSWORD));
            form.append(new TextField("Server (Chatter as default)", "jabber.chatter.example", 30, TextField.URL));
            okCommand = new Command("Login", Command.SCREEN, 0);
        } else if (mode == FormScreen.MODE_SETTINGS_ACCOUNT_NEW) {
            form.setTitle("New Account");
            // Indices 0 and 3 are login and email from a previous pass; the passwords are never
            // refilled.
            form.append(new TextField("Login", accountFields != null ? accountFields[0] : null, 25, TextField.URL));
            form.append(new TextField("Password", null, 25, TextField.PASSWORD));
            form.append(new TextField("Repeat new password", null, 25, TextField.PASSWORD));
            form.append(new TextField("Email", accountFields != null ? accountFields[3] : null, 50, TextField.EMAILADDR));
            form.append(new TextField("Server (Chatter as default)", "jabber.chatter.example", 30, TextField.URL));
            okCommand = new Command("Continue", Command.OK, 0);
        } else if (mode == FormScreen.MODE_SETTINGS_ACCOUNT_PHONENUMBER) {
            form.setTitle("Phone number");
            // A stored phone number takes priority over appPhoneNumber.
            String phone = papla.getResources().phoneNumber != null ? papla.getResources().phoneNumber : papla.getResources().appPhoneNumber;
            form.append(new TextField("Phone number", phone, 9, TextField.NUMERIC));
            form.append("Enter Your mobile number");
            okCommand = new Command("Register", Command.OK, 0);
        } else if (mode == FormScreen.MODE_RECONNECT) {
            form.setTitle("Info");
            form.append("Do you want to connect again ?");
            okCommand = new Command("Yes", Command.OK, 0);
        }
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        return form;
    }

    /**
     * For activation, pendingJid must be a key of SettingsScreen.accounts because the found
     * account's type is read at once; inviter is used only by the invitation branch.
     */
    public Form buildActivationForm(int mode, String pendingJid, String inviter) {
        form = new Form("");
        FormScreen.mode = mode;

        if (mode == FormScreen.MODE_ACTIVATION) {
            pendingAccount = (NetworkService) SettingsScreen.accounts.get(pendingJid);
            form.setTitle("Activation");
            // Item 0 is read back as a TextField in submit, as is the password at item 1.
            form.append(NetworkService.createLoginField(pendingAccount.type, null));
            form.append(new TextField("Password", null, 25, TextField.PASSWORD));
            form.append(new StringItem("Gateway", pendingJid));

        } else if (mode == FormScreen.MODE_GROUP_CHAT_INVITATION) {
            this.pendingJid = pendingJid;
            form.setTitle("Invitation");
            String inviterName = papla.getContactList().findDisplayName(inviter);
            form.append(inviterName + " wants You for group chat. Agree ?");
        }
        okCommand = new Command("Yes", Command.OK, 0);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        return form;
    }

    /**
     * Items end up as 0 login, 1 nickname, 2 service, 3 group choice, 4 new group; submit relies
     * on that order.
     */
    public Form buildContactForm(int mode, int type, String account, String nickname, String service, String groupName) {

        FormScreen.mode = mode;

        form = new Form(mode == MODE_CONTACT_ADD ? "Add new contact" : "Edit contact");
        form.append(NetworkService.createLoginField(type, account));
        form.append(new TextField("Nickname", nickname, 40, TextField.ANY));
        form.append(new TextField("Jabber service", service, 40, TextField.URL));

        ChoiceGroup cg = buildGroupChoice(groupName);
        form.append(cg);
        form.append(new TextField("New group", null, 20, TextField.ANY));
        okCommand = new Command(mode == MODE_CONTACT_ADD ? "Add new contact" : "Edit contact", Command.OK, 0);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);

        return form;
    }

    /**
     * index counts only appended groups, so it matches choice positions: for entries [group A,
     * contact, group B] with selectedGroup "B", index 1 is selected. The "My" fallback makes sure
     * the choice is never empty when submit reads its selection.
     */
    private ChoiceGroup buildGroupChoice(String selectedGroup) {
        ChoiceGroup cg = new ChoiceGroup("To group : ", Choice.EXCLUSIVE);
        int index = 0;

        for (int j = 0; j < papla.getContactList().items.size(); j++) {
            Contact g = (Contact) papla.getContactList().items.elementAt(j);
            // type 2 marks a group entry
            if (g.type == 2 && !g.displayName.equals("Services")) {

                cg.append(g.displayName, null);
                if (selectedGroup != null && g.displayName.equals(selectedGroup)) {
                    cg.setSelectedIndex(index, true);
                }
                index++;
            }
        }

        if (cg.size() == 0) {
            cg.append("My", null);
        }
        return cg;
    }

    /**
     * Back from the phone-number form during registration returns to the refilled new-account
     * form; any other Back goes to the menu list, restores the chat if one exists and clears mode.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            if (mode == MODE_SETTINGS_ACCOUNT_PHONENUMBER && accountFields != null) {
                Display.getDisplay(papla).setCurrent(buildForm(FormScreen.MODE_SETTINGS_ACCOUNT_NEW));
            } else {
                Display.getDisplay(papla).setCurrent(papla.getMenu().getList());
                if (papla.getChat() != null) papla.getChat().restore(null);
                mode = -1;
            }
        } else if (c == okCommand) {
            submit();
        }
    }

    private void submit() {
        if (form == null) return;
        SettingsScreen settings = papla.getResources();
        String[] fields;
        if (mode == FormScreen.MODE_ACTIVATION) {
            String login = ((TextField) form.get(0)).getString();
            String password = ((TextField) form.get(1)).getString();

            // Empty input leaves the user on the form; the alert stays until dismissed.
            if (login.equals("") || password.equals("")) {
                settings.showAlert("Data incomplete !", AlertType.WARNING, Alert.FOREVER, form);
            } else {
                settings.showProgress("Activation", true);
                papla.getConnection().registerGateway(login, password, pendingAccount.id, pendingAccount.type, false);
                mode = -1;
            }
        } else if (mode == MODE_CONTACT_ADD || mode == MODE_CONTACT_EDIT) {

            String jid = ((TextField) form.get(0)).getString().trim();


            String nickname = ((TextField) form.get(1)).getString().trim();
            String service = ((TextField) form.get(2)).getString().trim();
            String group = ((TextField) form.get(4)).getString().trim();

            // Text typed in the new-group field overrides the selected existing group.
            if (group.trim().equals("")) {
                Choice cg = (Choice) form.get(3);
                group = cg.getString(cg.getSelectedIndex());
            }

            // The login, the nickname and the chosen group must all be non-empty; the service may
            // be empty.
            if (jid.equals("") || group.equals("") || nickname.equals("")) {
                settings.showAlert("Data incomplete !", AlertType.WARNING, 2000, form);
                return;
            } else {
                jid = new StringBuffer(jid).append('@').append(service).toString();
            }

            settings.showProgress(mode == FormScreen.MODE_CONTACT_ADD ? "Adding contact ..." : "Editing contact ...", true);
            papla.getConnection().saveContact(mode == FormScreen.MODE_CONTACT_ADD, jid, nickname, group);

            mode = -1;
        } else if (mode == MODE_LOGIN) {


            // readFields has already shown the alert when it returns null.
            fields = readFields(3);
            if (fields == null) return;

            // The stored login is lowercased, while authenticate receives the text as typed.
            settings.login = fields[0].toLowerCase();
            settings.password = fields[1];
            settings.server = fields[2];

            settings.showProgress("Logging in ...", false);
            papla.getConnection().authenticate(fields[0], fields[1], fields[2]);
            mode = -1;
        } else if (mode == MODE_SETTINGS_ACCOUNT_NEW) {
            accountFields = readFields(5);
            if (accountFields == null) return;
            // The two password entries must match before anything is stored.
            if (!accountFields[2].equals(accountFields[1])) {
                settings.showAlert("Password are not identical.", AlertType.WARNING, 1000, form);
                return;
            }

            settings.login = accountFields[0].toLowerCase();
            settings.password = accountFields[1];
            settings.server = accountFields[4];

            // accountFields stays set, so the next form registers rather than only sending the
            // number.
            Display.getDisplay(papla).setCurrent(buildForm(MODE_SETTINGS_ACCOUNT_PHONENUMBER));
        } else if (mode == MODE_RECONNECT) {
            papla.getConnection().refresh();
            Display.getDisplay(papla).setCurrent(papla.getMenu().getList());
            mode = -1;
        } else if (mode == MODE_GROUP_CHAT_INVITATION) {
            // A status line is written to the chat before the join request is sent.
            papla.getConnection().appendChatMessage(true, 5, pendingJid, null, null, "Attempting to join chat  prywatnego ...", 2);
            papla.getConnection().sendEnterGroupChat(pendingJid);
            Display.getDisplay(papla).setCurrent(papla.getChat());
            pendingJid = null;
            mode = -1;
        } else if (mode == MODE_SETTINGS_ACCOUNT_PHONENUMBER) {
            // An unset appPhoneNumber is sent as an empty string.
            String phone = settings.appPhoneNumber != null ? settings.appPhoneNumber : "";
            String number = ((TextField) form.get(0)).getString();

            // During registration all account fields go out with both numbers; otherwise only the
            // numbers are sent and the alert returns to the menu.
            if (accountFields != null) {
                settings.showProgress("Registering ...", false);
                papla.getConnection().registerAccount(accountFields[0], accountFields[1], accountFields[4], accountFields[3], phone, number);
            } else {
                papla.getConnection().sendPhoneNumber(phone, number);
                settings.showAlert("Mobile number was sent", AlertType.INFO, 2000, papla.getMenu().getList());
            }
            // The number is saved both in the field and under the "pn" key of the settings map.
            settings.phoneNumber = number;
            settings.settings.put("pn", number);

        }
    }

    /**
     * Reads the first count items as TextFields in order and stops at the first empty one, showing
     * a one-second alert and returning null.
     */
    private String[] readFields(int count) {
        String[] data = new String[count];

        for (int i = 0; i < count; i++) {
            data[i] = ((TextField) form.get(i)).getString();
            if (data[i].equals("")) {                 
                Papla.getInstance().getResources().showAlert("Data incomplete !", AlertType.WARNING, 1000, form);
                return null;
            }
        }
        return data;

    }

}
