/*
 * Coordinates the messaging client: each user action shows a splash screen, builds one or more
 * protocol nodes, enqueues them on the ConnectionSession and flushes, while processResponses
 * handles the nodes the server sends back. The two directions meet through shared fields.
 * currentMessage holds the message being sent until a StatusMessage or ActionMessage settles it.
 * waitingMessage links loadMessage's blocking wait to the MessageInfo reply that notifies it, and
 * state tells processResponses whether a status answers checkMessages (1) or a RegistryRecord
 * answers confirmRegistration (2). Drafts, contacts, the user profile and statistics are kept
 * through AppDataStore and ThreadManager, and banners and text ads through SplashLoader.
 */
package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import woit.ui.ScreenController;

public final class SmsController {
    // UI components
    private ScreenController display;

    // Connection and data persistence
    private ConnectionSession connection;
    /**
     * Instance used for saveDraft, saveUser and saveContact; every other persistence call in this
     * class goes through AppDataStore's static methods.
     */
    private AppDataStore store;
    /**
     * Holds conversation threads and contacts; message and contact changes made here or in
     * processResponses go through it.
     */
    private ThreadManager messages;

    // Current state
    private UserAccount profile;
    /**
     * Message whose body loadMessage is waiting for; it is also the monitor that the delivered
     * branch of processResponses notifies.
     */
    private RecordEntry waitingMessage;
    /**
     * Set by sendMessage. It is cleared after a StatusMessage settles it, on success only when it
     * was set, or when forwarding as e-mail is impossible.
     */
    private RecordEntry currentMessage;
    // 1 while checking new messages, 2 while confirming the registration
    private byte state;

    // Notifications and splash
    private SplashLoader splashLoader;
    /**
     * Refreshed by loadSplash before each splash screen, and reused by showStatus after a
     * successful send.
     */
    private Image splashImage;

    /**
     * Sets the UserAccount singleton from the cached user; profile itself stays null until
     * hasProfile, register or finishRecovery assigns it.
     */
    public SmsController(ScreenController displayManager) {
        this.display = displayManager;
        this.connection = null;
        this.store = new AppDataStore();
        this.messages = new ThreadManager();
        this.splashLoader = new SplashLoader(store);

        // Load user profile
        UserAccount cachedUser = AppDataStore.loadUser();
        UserAccount.setInstance(cachedUser);

        // Initialize network connection
        // The system property quasefree.server, when set, replaces the server's host.
        String host = System.getProperty("quasefree.server");
        // Only one endpoint is configured; the session receives it as an array.
        Endpoint[] portConfig = new Endpoint[1];
        portConfig[0] = new Endpoint("socket://" + (host != null ? host : "sms.example"), 10015);
        this.connection = new ConnectionSession(this, portConfig);
    }

    // Register all protocol node types
    static {
        // Runs once when the class is loaded, so every registration comes before the constructor
        // and the session it opens.
        CommandRegistry.register(new ActionPeriodMessage());
        CommandRegistry.register(new UserProfileMessage());
        CommandRegistry.register(new MessageOptions());
        CommandRegistry.register(new InviteMessage());
        CommandRegistry.register(new SystemProperties());
        CommandRegistry.register(new SettingsStore());
        CommandRegistry.register(new RegistryInfo());
        CommandRegistry.register(new PublicityRecord());
        CommandRegistry.register(new RegistryRecord());
        CommandRegistry.register(new MessageInfo());
        CommandRegistry.register(new CancelAndCodeMessage());
        CommandRegistry.register(new SendMessage());
        CommandRegistry.register(new ContactRecord());
        CommandRegistry.register(new ActionBlock());
        CommandRegistry.register(new StatusMessage());
        CommandRegistry.register(new ActionMessage());
        CommandRegistry.register(new ContactInfo());
        CommandRegistry.register(new VCardMessage());
    }

    // === Core messaging operations ===

    public final void sendMessage(RecordEntry message) {
        // Kept in currentMessage so processResponses can move it from drafts to the thread list on
        // a successful status, or retype it when a forward is accepted.
        this.currentMessage = message;
        PublicityRecord pub = null;

        // Show splash while sending based on message type
        loadSplash();
        // The timestamp is set before the draft save so the stored draft carries the send time.
        this.currentMessage.setTimestamp(new Date().getTime());

        // Torpedo is checked first, then recado; anything else gets the e-mail splash.
        if (this.currentMessage.isTorpedo()) {
            display.showSplash("Enviando Torpedo", this.splashImage, "Enviando torpedo...");
        } else if (this.currentMessage.isRecado()) {
            display.showSplash("Enviando Recado", this.splashImage, "Enviando recado...");
        } else {
            display.showSplash("Enviando E-mail", this.splashImage, "Enviando email...");
        }

        // Persist message before sending
        try {
            // Saved as a draft first, so a failed send leaves it among the drafts; a successful
            // status later deletes it. A save failure is only printed, and the send goes on.
            store.saveDraft(this.currentMessage);
        } catch (AppException ex) {
            ex.printStackTrace();
        }

        try {
            SendMessage sm = new SendMessage();
            sm.setType(this.currentMessage.getType());
            sm.setLabel(this.currentMessage.getAddress());
            sm.setDescription(this.currentMessage.getText());

            // Add publicity if the splash banner is ready
            if (!this.splashLoader.isBusy() || this.splashLoader.isReady()) {
                pub = new PublicityRecord();
                sm.addSubcommand(pub);
                pub.setAction((byte) 1);
                pub.setLastPublicityCode(this.splashLoader.getCurrentId());
            }

            // Ensure text publicity is fetched
            if (!this.splashLoader.hasPending()) {
                if (pub == null) {
                    pub = new PublicityRecord();
                    sm.addSubcommand(pub);
                    pub.setAction((byte) 1);
                }
                pub.setRequireTextPublicity(true);
            }

            this.connection.enqueue(sm);
            this.connection.flush();
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    public final void saveMessage(RecordEntry message) {
        // Only stores the message as a draft with the current time, without sending; a store
        // failure is printed.
        message.setTimestamp(new Date().getTime());
        try {
            store.saveDraft(message);
        } catch (AppException ex) {
            ex.printStackTrace();
        }
    }

    public final boolean removeDraft(RecordEntry message) {
        // Returns AppDataStore's result unchanged.
        return AppDataStore.deleteDraft(message);
    }

    public final void confirmRegistration() {
        // State 2 makes the next RegistryRecord update only the active flag instead of the user
        // id.
        this.state = 2;
        loadSplash();
        display.showSplash("Verificando", this.splashImage, "Confirmando seu registro...");

        try {
            ActionPeriodMessage confirmation = new ActionPeriodMessage();
            confirmation.setAction((byte) 8);
            this.connection.enqueue(confirmation);
            this.connection.flush();
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    public final String getApplications() {
        // Returns the profile's country field, which processResponses fills with text publicity of
        // type 1 or with a fixed notice on registration; profile must already be set.
        return this.profile.getCountry();
    }

    public final void sendBoleto(int periodIndex, int placeIndex) {
        loadSplash();
        display.showSplash(
            "Enviando seu boleto",
            this.splashImage,
            "Aguarde enquanto seu boleto é enviado..."
        );

        // Period index 0 maps to code 27 and any other index to 28; place index 0 maps to 30 and
        // any other to 29. For example, periodIndex 1 and placeIndex 0 send period 28 and local
        // 30.
        int periodCode = (periodIndex == 0) ? 27 : 28;
        int placeCode = (placeIndex == 0) ? 30 : 29;

        try {
            ActionPeriodMessage op = new ActionPeriodMessage();
            op.setAction((byte) 1);
            op.setPeriod((byte) periodCode);
            op.setLocal((byte) placeCode);
            this.connection.enqueue(op);
            this.connection.flush();
        } catch (AppException ex) {
            showError(ex.getMessage());
        }
    }

    public final void checkOperatorStatus() {
        loadSplash();
        display.showSplash("Verificando Status", this.splashImage, "Verificando status das operadoras, aguarde.");

        try {
            ActionPeriodMessage operatorMsg = new ActionPeriodMessage();
            operatorMsg.setAction((byte) 6);
            this.connection.enqueue(operatorMsg);
            this.connection.flush();
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    public final void checkMessages() {
        // State 1 routes the next StatusMessage to showStatusAndGo, which then resets state to 0.
        this.state = 1;
        loadSplash();
        display.showSplash("Checando Recados", this.splashImage, "Checando novos recados, aguarde.");

        try {
            ActionPeriodMessage op = new ActionPeriodMessage();
            op.setAction((byte) 4);
            this.connection.enqueue(op);
            this.connection.flush();
        } catch (Exception ex) {
            // Nothing was asked, so the next status is not this check's.
            this.state = 0;
            showError(ex.getMessage());
        }
    }

    /**
     * Sends the typed code and the cancel flag together in one CancelAndCodeMessage; only the
     * splash text depends on cancelled.
     */
    public final void finishSending(String code, boolean cancelled) {
        loadSplash();
        if (cancelled) {
            display.showSplash("Cancelando", this.splashImage, "Cancelando o envio, aguarde.");
        } else {
            display.showSplash("Validando o código", this.splashImage, "Finalizando envio...");
        }

        try {
            CancelAndCodeMessage captcha = new CancelAndCodeMessage();
            captcha.setCodeImage(code);
            captcha.setCanceled(cancelled);
            this.connection.enqueue(captcha);
            this.connection.flush();
        } catch (AppException mse) {
            showError(mse.getMessage());
        }
    }

    /**
     * Reuses a RecordEntry as the invitation: its type becomes the action, its address the
     * destination and its text the extra message. Nothing is stored locally.
     */
    public final void inviteFriend(RecordEntry message) {
        loadSplash();
        display.showSplash("Convidando", this.splashImage, "Enviando convite..");

        try {
            InviteMessage invite = new InviteMessage();
            invite.setAction(message.getType());
            invite.setInvitedDestination(message.getAddress());
            invite.setAdditionalMessage(message.getText());
            this.connection.enqueue(invite);
            this.connection.flush();
        } catch (AppException mse) {
            showError(mse.getMessage());
        }
    }

    public final void syncAgenda(ItemRegistry agenda) {
        Contact contact = null;
        loadSplash();
        display.showSplash(
            "Sincronizando Agenda",
            this.splashImage,
            "Aguarde enquanto sua agenda é sincronizada."
        );

        try {
            ActionPeriodMessage agendaSync = new ActionPeriodMessage();
            agendaSync.setAction((byte) 10);

            // Every change goes into one action-10 message as child records. A contact with server
            // id 0 was never synced, so it is sent as new (action 1) with its id. A synced contact is
            // sent only if it is marked, as an update (action 4) keyed by its server id. Unmarked
            // synced contacts are skipped.
            int serverId;
            // Example: a contact with server id 0 is sent as action 1, one with server id 55 that
            // is marked as action 4, and one with server id 60 that is unmarked not at all.
            Enumeration keys = agenda.getKeyEntries();
            while (keys.hasMoreElements()) {
                contact = (Contact) keys.nextElement();
                serverId = contact.getServerId();
                if (serverId == 0) {
                    ContactRecord contactRecord = new ContactRecord();
                    contactRecord.setAction((byte) 1);
                    contactRecord.setIndexContact(contact.getId());
                    contactRecord.setName(contact.getName());
                    contactRecord.setPhone(contact.getPhone());
                    contactRecord.setEmail(contact.getEmail());
                    agendaSync.addSubcommand(contactRecord);
                } else if (contact.isMarked()) {
                    ContactRecord contactRecord = new ContactRecord();
                    contactRecord.setAction((byte) 4);
                    contactRecord.setIdContact(contact.getServerId());
                    contactRecord.setName(contact.getName());
                    contactRecord.setPhone(contact.getPhone());
                    contactRecord.setEmail(contact.getEmail());
                    agendaSync.addSubcommand(contactRecord);
                }
            }

            // Hidden contacts are sent as deletions (action 2) keyed only by their server id.
            keys = agenda.getHiddenEntries();
            while (keys.hasMoreElements()) {
                serverId = ((Contact) keys.nextElement()).getServerId();
                ContactRecord contactRecord = new ContactRecord();
                contactRecord.setAction((byte) 2);
                contactRecord.setIdContact(serverId);
                agendaSync.addSubcommand(contactRecord);
            }

            // All changes travel in one message, so an agenda with no changes still sends an
            // action-10 message without children.
            this.connection.enqueue(agendaSync);
            this.connection.flush();
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    public final boolean loadMessage(RecordEntry message) {
        // Stored in the field so the delivered branch of processResponses updates and notifies
        // this same object.
        this.waitingMessage = message;
        boolean result = false;
        loadSplash();
        display.showSplash(
            "Carregando Mensagem",
            this.splashImage,
            "Aguarde enquanto sua mensagem é carregada."
        );

        // Returns true only after the wait returns; any exception, an interrupted wait included,
        // shows an error and returns false.
        try {
            MessageInfo op = new MessageInfo();
            op.setAction((byte) 4);
            op.setIdMessage(message.getMessageId());
            this.connection.enqueue(op);
            // Blocks until the server response fills in the message. Flushing inside the lock
            // keeps the answer's notify from coming before the wait.
            synchronized (this.waitingMessage) {
                this.connection.flush();
                this.waitingMessage.wait();
                result = true;
            }
        } catch (Exception ex) {
            showError(ex.getMessage());
        }

        return result;
    }

    // === Message management ===

    public final Enumeration getConversations() {
        return this.messages.getThreads();
    }

    public final Enumeration getMessages(ChatThread thread) {
        return this.messages.getFilteredMessages(thread);
    }

    public final ItemRegistry getAgenda() {
        return AppDataStore.loadContacts();
    }

    public final void addContact(Contact contact) {
        try {
            this.messages.addContact(contact);
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    public final void updateContact(Contact contact) {
        try {
            // Marking makes the next syncAgenda send this contact as an action-4 update once it
            // has a server id.
            contact.setMarked(true);
            this.messages.updateContact(contact);
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    public final void deleteContact(Contact contact) {
        int serverId = contact.getServerId();
        // A contact with server id 0 is only local, so it is deleted outright. A synced contact is
        // hidden instead, so the next syncAgenda sends its deletion.
        if (serverId == 0) {
            try {
                this.messages.deleteContact(contact);
            } catch (AppException mse) {
                showError(mse.getMessage());
            }
        } else {
            // makeCopy is called before the change, as in the server-update path of
            // processResponses.
            contact.makeCopy();
            contact.setHidden(true);
            this.messages.updateContact(contact);
        }
    }

    public final void deleteConversation(ChatThread conversation) {
        try {
            this.messages.deleteThread(conversation);
        } catch (AppException mse) {
            showError(mse.getMessage());
        }
    }

    public final Enumeration getDrafts() {
        return AppDataStore.loadDrafts().getMessages();
    }

    public static UserAccount getCurrentUser() {
        return UserAccount.getInstance();
    }

    public static UserAccount getProfile() {
        return getCurrentUser();
    }

    public final boolean hasProfile() {
        // Side effect: the profile field is overwritten with the singleton. The result is true
        // only when that singleton exists and has an id.
        this.profile = UserAccount.getInstance();
        if (this.profile != null && this.profile.hasId()) {
            return true;
        }
        return false;
    }

    public final void processResponses(ProtocolNode[] commands) {
        // Depth first: for a node with children A and B, A's children, A, B's children and B are
        // handled in that order. Then flushTaggedThreads runs and the node itself follows. Node
        // types not matched below are ignored.
        for (int i = 0; i < commands.length; i++) {
            ProtocolNode[] subCommands = commands[i].getSubcommands();
            if (subCommands != null) {
                processResponses(subCommands);
                this.messages.flushTaggedThreads();
            }

            if (commands[i] instanceof MessageOptions) {
                MessageOptions ce = (MessageOptions) commands[i];
                try {
                    // createImage returns null on missing or undecodable bytes, so the catch below
                    // only covers failures in showCodeInput.
                    Image codeImage = createImage(ce.getImageCode());
                    display.showCodeInput(codeImage, ce.isCaseSensitive(), ce.getMessageDescription());
                } catch (Exception ex) {
                    showError("Não foi possível gerar o código. Tente novamente mais tarde.(Erro:C1)");
                }
            } else if (commands[i] instanceof StatusMessage) {
                StatusMessage ss = (StatusMessage) commands[i];
                try {
                    // A status that answers checkMessages goes to showStatusAndGo whether it
                    // reports success or not.
                    if (this.state == 1) {
                        this.state = 0;
                        display.showStatusAndGo(ss.getMessage(), ss.getStatus());
                    } else if (ss.getStatus()) {
                        if (this.currentMessage != null) {
                            // On success the server's message id is stored in the messageId field
                            // before the message leaves the drafts for the thread list.
                            this.currentMessage.setMessageId(ss.getIdMessage());
                            AppDataStore.deleteDraft(this.currentMessage);
                            messages.addMessage(this.currentMessage);
                            this.currentMessage = null;
                        }
                        display.showStatus(ss.getMessage(), this.splashImage);
                    } else {
                        // On failure the draft saved by sendMessage stays stored; only the
                        // reference is dropped.
                        showError(ss.getMessage());
                        if (this.currentMessage != null) {
                            this.currentMessage = null;
                        }
                    }
                } catch (Exception ex) {
                    showError(ex.getMessage());
                }
            } else if (commands[i] instanceof RegistryInfo) {
                RegistryInfo user = (RegistryInfo) commands[i];
                try {
                    // The profile must already be set, e.g. by register or finishRecovery. Country
                    // is replaced with a fixed notice and tag is blanked before saving.
                    this.profile.setId(user.getIdRegistry());
                    this.profile.setName(user.getUserName());
                    this.profile.setNick(user.getNickName());
                    this.profile.setCep(user.getCep());
                    this.profile.setEmail(user.getEmail());
                    this.profile.setCountry("Novos lançamentos serão divulgados aqui, aguarde. Obrigado.");
                    this.profile.setTag("");
                    this.store.saveUser(this.profile);
                    display.showStartScreen();
                } catch (AppException mse) {
                    mse.printStackTrace();
                }
            } else if (commands[i] instanceof PublicityRecord) {
                PublicityRecord pb = (PublicityRecord) commands[i];
                pb.setAction((byte) 1);

                Banner br = pb.getBannerPublicity();
                if (br != null) {
                    // The stored banner is what loadSplash shows later, and its id is reported by
                    // sendMessage.
                    this.splashLoader.saveRecord(br);
                }

                TextPublicity lb = pb.getTextPublicity();
                if (lb != null) {
                    // Type 1 replaces the profile's country text, read back by getApplications.
                    // Any other type is queued, and the next pending text goes to the ticker.
                    if (lb.getType() != 1) {
                        this.splashLoader.savePending(lb);
                        String next = this.splashLoader.flushPending();
                        display.showTicker(next);
                    } else {
                        this.profile.setCountry(lb.getText());
                        try {
                            this.store.saveUser(this.profile);
                        } catch (AppException mse) {
                            mse.printStackTrace();
                        }
                    }
                }
            } else if (commands[i] instanceof ActionBlock) {
                ActionBlock oc = (ActionBlock) commands[i];
                // When enabled, the item text is parsed into pairs that are put into the stored
                // statistics, which are then saved. Otherwise the parsed table is shown as
                // operator status.
                if (oc.isActionEnabled()) {
                    StringMap content = AppDataStore.loadStatistic();
                    StringMap msg = new StringMap(oc.getItemName());
                    String[][] data = msg.toTable();
                    for (int index = 0; index < data.length; index++) {
                        content.put(data[index][0], data[index][1]);
                    }

                    try {
                        AppDataStore.saveStatistic(content);
                    } catch (AppException mse) {
                        mse.printStackTrace();
                    }
                } else {
                    StringMap msg = new StringMap(oc.getItemName());
                    display.showOperatorStatus(msg.toTable());
                }
            } else if (commands[i] instanceof MessageInfo) {
                MessageInfo mo = (MessageInfo) commands[i];
                try {
                    RecordEntry received = new RecordEntry();
                    // An incoming message is added as unread with direction 2 and type 2, and the
                    // device vibrates.
                    if (mo.isSent()) {
                        received.setUnread(true);
                        received.setTimestamp(mo.getDateTime());
                        received.setAddress(mo.getContact());
                        received.setDirection((byte) 2);
                        received.setText(mo.getMessage());
                        received.setType((byte) 2);
                        received.setSize(mo.getSize());
                        received.setMessageId(mo.getIdMessage());
                        this.messages.addMessage(received);
                        display.vibrate();
                    } else if (mo.isDelivered()) {
                        this.waitingMessage.setSize(mo.getSize());
                        this.waitingMessage.setUnread(false);
                        this.messages.replaceMessage(this.waitingMessage);
                        // Wakes up the caller waiting in loadMessage
                        synchronized (this.waitingMessage) {
                            this.waitingMessage.notify();
                        }
                    } else if (mo.isRead()) {
                        this.messages.markRead(mo.getMessage());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (commands[i] instanceof ContactRecord) {
                ContactRecord ic = (ContactRecord) commands[i];
                // Adds a server contact only when no local contact has that server id, so repeats
                // add nothing. It is stored unmarked, so syncAgenda does not send it back.
                if (ic.isActionOne()) {
                    if (AppDataStore.loadContacts().findByServerId(ic.getIdContact()) == null) {
                        Contact contact = new Contact();
                        contact.setName(ic.getName());
                        contact.setPhone(ic.getPhone());
                        contact.setEmail(ic.getEmail());
                        contact.setServerId(ic.getIdContact());
                        contact.setMarked(false);
                        this.messages.addContact(contact);
                    }
                } else if (ic.isActionSix()) {
                    // Unknown server ids are ignored; a known contact takes the server's name,
                    // phone and e-mail and is unmarked.
                    Contact contact = AppDataStore.loadContacts().findByServerId(ic.getIdContact());
                    if (contact != null) {
                        contact.makeCopy();
                        contact.setName(ic.getName());
                        contact.setPhone(ic.getPhone());
                        contact.setEmail(ic.getEmail());
                        contact.setServerId(ic.getIdContact());
                        contact.setMarked(false);
                        this.messages.updateContact(contact);
                    }
                } else if (ic.isActionTwo()) {
                    Contact contact = AppDataStore.loadContacts().findByServerId(ic.getIdContact());
                    if (contact != null) {
                        try {
                            this.messages.deleteContact(contact);
                        } catch (AppException mse) {
                            showError(mse.getMessage());
                        }
                    }
                } else if (ic.isActionFour()) {
                    // Looked up by the local index id that syncAgenda sent with action 1 for
                    // contacts that had no server id.
                    Contact contact = AppDataStore.loadContacts().findById(ic.getIndexContact());
                    contact.setServerId(ic.getIdContact());
                    contact.setMarked(false);
                    try {
                        // Server acknowledgement: the contact is given its server id, unmarked and
                        // saved. A store failure is ignored.
                        this.store.saveContact(contact);
                    } catch (AppException mse) {
                    }
                } else if (ic.isActionEight()) {
                    Contact contact = AppDataStore.loadContacts().findByServerId(ic.getIdContact());
                    // Only clears the mark so syncAgenda stops resending this contact; a store
                    // failure is ignored.
                    contact.setMarked(false);
                    try {
                        this.store.saveContact(contact);
                    } catch (AppException mse) {
                    }
                }
            } else if (commands[i] instanceof RegistryRecord) {
                RegistryRecord rp = (RegistryRecord) commands[i];
                try {
                    // With state 2, only the active flag is saved, and the registration message is
                    // shown just when inactive. Otherwise the server id is stored and the message
                    // is always shown. Both paths end on the start screen.
                    if (this.state == 2) {
                        this.profile.setActive(rp.getRegistryStatus());
                        this.store.saveUser(this.profile);
                        if (!this.profile.isActive()) {
                            display.finishRegistration(rp.getRegistryMessage(), rp.getRegistryPhone());
                        }
                    } else {
                        this.profile.setId(rp.getId());
                        this.store.saveUser(this.profile);
                        display.finishRegistration(rp.getRegistryMessage(), rp.getRegistryPhone());
                    }
                    display.showStartScreen();
                } catch (AppException mse) {
                    showError(mse.getMessage());
                }
            } else if (commands[i] instanceof ActionMessage) {
                ActionMessage mg = (ActionMessage) commands[i];
                // mr is the reply: action 4 accepts the forward and action 6 declines it.
                ActionMessage mr = new ActionMessage();
                try {
                    if (mg.isActionOne()) {
                        if (display.confirm(mg.getMessage() + " Deseja encaminhar a messagem como recado?")) {
                            display.showSplash("Enviando Recado", this.splashImage, "Encaminhado como recado...");
                            // Accepting retypes the pending message to type 2 before the reply is
                            // queued.
                            this.currentMessage.setType((byte) 2);
                            mr.setAction((byte) 4);
                        } else {
                            mr.setAction((byte) 6);
                        }
                        this.connection.enqueue(mr);
                        this.connection.flush();
                    } else if (mg.isActionTwo()) {
                        String email = display.getContactEmail();
                        // An empty contact e-mail means forwarding as e-mail is impossible. An
                        // error is shown, the pending message is dropped and the server is told no.
                        if (!email.equals("")) {
                            if (display.confirm(mg.getMessage() + " Deseja encaminhar a messagem como e-mail?")) {
                                mr.setEmail(email);
                                mr.setAction((byte) 4);
                                display.showSplash("Enviando E-mail", this.splashImage, "Encaminhado como e-mail...");
                            } else {
                                mr.setAction((byte) 6);
                            }
                            this.connection.enqueue(mr);
                            this.connection.flush();
                        } else {
                            showError(mg.getMessage() + " Obrigado pela compreensão.");
                            if (this.currentMessage != null) {
                                this.currentMessage = null;
                            }
                            mr.setAction((byte) 6);
                            this.connection.enqueue(mr);
                            this.connection.flush();
                        }
                    } else if (mg.isActionEight()) {
                        // Only asks the user and may open the subscription screen; nothing is sent
                        // back.
                        if (display.confirm(mg.getMessage())) {
                            display.showSubscribe();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private static Image createImage(byte[] bytes) {
        Image img = null;
        try {
            // Returns null instead of throwing when bytes is null or not a decodable image.
            img = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return img;
    }

    // === User profile operations ===

    public final void register(UserAccount attrs) {
        loadSplash();
        display.showSplash("Registrando", this.splashImage, "Efetuando registro aguarde.");

        try {
            // The profile is set and saved before sending, so processResponses has it when
            // RegistryInfo or RegistryRecord arrives.
            this.profile = attrs;
            this.store.saveUser(this.profile);

            UserProfileMessage up = new UserProfileMessage();
            up.setUserName(attrs.getName());
            up.setNickName(attrs.getNick());
            up.setPhoneNumber(attrs.getPhone());
            up.setCep(attrs.getCep());
            up.setSex(attrs.getSex());
            up.setBirthday(attrs.getCountry());
            up.setEmail(attrs.getEmail());
            up.setPassword(attrs.getPassword());
            up.setBonusCode(attrs.getReferral());
            this.connection.enqueue(up);

            SystemProperties pnr = new SystemProperties();
            pnr.setAppVersion((short) 203);
            DeviceInfo.collect(pnr);
            // Profile and device properties are queued together and go out with one flush.
            this.connection.enqueue(pnr);

            this.connection.flush();
        } catch (AppException mse) {
            showError(mse.getMessage());
        }
    }

    public final void updateProfile(UserAccount attrs) {
        loadSplash();
        display.showSplash(
            "Atualizando perfil",
            this.splashImage,
            "Aguarde enquanto seu perfil é atualizado..."
        );

        try {
            ContactInfo up = new ContactInfo();
            up.setUserName(attrs.getName());
            up.setNickName(attrs.getNick());
            up.setCep(attrs.getCep());
            up.setEmail(attrs.getEmail());

            // The local profile changes and is saved before the request is queued, so it keeps the
            // new values even if queueing then fails. Only name, nick, cep and e-mail are sent.
            this.profile.setName(attrs.getName());
            this.profile.setNick(attrs.getNick());
            this.profile.setCep(attrs.getCep());
            this.profile.setEmail(attrs.getEmail());
            this.store.saveUser(this.profile);

            this.connection.enqueue(up);
            this.connection.flush();
        } catch (AppException ex) {
            showError(ex.getMessage());
        }
    }

    public final void finishRecovery(String phoneNumber, String pin) {
        loadSplash();
        display.showSplash(
            "Recuperando perfil",
            this.splashImage,
            "Aguarde enquanto seu perfil é recuperado..."
        );

        try {
            SettingsStore settings = new SettingsStore();
            settings.setPhoneNumber(phoneNumber);
            settings.setPassword(pin);

            if (this.profile == null) {
                this.profile = UserAccount.getInstance();
            }
            // The password is the PIN, which register also sends as the password. E-mail, sex
            // and country are cleared so the server's reply can fill them.
            UserAccount.setInstance(this.profile);
            this.profile.setPhone(phoneNumber);
            this.profile.setPassword(pin);
            this.profile.setEmail("");
            this.profile.setSex("");
            this.profile.setCountry("");

            SystemProperties pnr = new SystemProperties();
            pnr.setAppVersion((short) 203);
            DeviceInfo.collect(pnr);
            // Device properties are queued before the settings request; both go out with one
            // flush.
            this.connection.enqueue(pnr);
            this.connection.enqueue(settings);

            this.connection.flush();
        } catch (AppException ex) {
            showError(ex.getMessage());
        }
    }

    public final long getUserId() {
        // Default returned when hasProfile is false; hasProfile also refreshes the profile field.
        long userId = 119111105116L;
        if (hasProfile()) {
            userId = UserAccount.getInstance().getId();
        }
        return userId;
    }

    public static long currentTimeMillis() {
        return new Date().getTime();
    }

    public final void clearData() {
        try {
            this.messages.resetStores();
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    public final void deleteUserRecord() {
        try {
            // Deletes the whole record store by name; failures, such as a missing store, are only
            // printed.
            RecordStore.deleteRecordStore("UserRecord");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final boolean testConnection() {
        boolean result = false;
        loadSplash();
        display.showSplash("Verificando", this.splashImage, "Testando sua conexão");

        try {
            // Returns false if the check throws.
            result = this.connection.checkConnection();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public final long getStatisticsTime() {
        return AppDataStore.getStatisticLastModified();
    }

    public final String[][] getStatistics() {
        StringMap data = AppDataStore.loadStatistic();
        return data.toTable();
    }

    // === Connection and session management ===

    public final void closeConnection() {
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Exception ex) {
            }
            // Nulled even when close fails, so a second call does nothing.
            this.connection = null;
        }
    }

    public final String getPendingText() {
        // Returns the next pending text ad, from the same queue processResponses uses for the
        // ticker.
        return this.splashLoader.flushPending();
    }

    public final boolean isMemoryLow() {
        return AppDataStore.isMemoryLow();
    }

    public final boolean deleteMessage(RecordEntry message) {
        boolean result = true;

        try {
            result = this.messages.removeFromCurrent(message);
        } catch (AppException ex) {
            showError(ex.getMessage());
        }

        return result;
    }

    // === UI helpers ===

    public final void showError(String message) {
        try {
            // Loads the error icon on each call. If it fails to load, the trace is printed and no
            // error screen appears.
            this.display.showError(message, Image.createImage("/error.png"));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void showSplash(String message) {
        try {
            // Uses the bundled splash image, not the loader's banner.
            this.display.showSplash("Status", Image.createImage("/splash.png"), message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadSplash() {
        // Runs before each splash so the screen shows the loader's current banner.
        this.splashLoader.loadCurrent();
        this.splashImage = this.splashLoader.getSplash();
    }
}
