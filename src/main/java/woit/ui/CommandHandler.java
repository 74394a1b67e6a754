/*
 * A Thread subclass whose run() handles one command event: it is built with the owner controller,
 * the command that fired and the displayable that raised it. run() reads the screen manager's
 * current code and passes control to one private handler per screen. Each handler matches the
 * command by identity against command objects held by the owner, reads the selected index or item
 * tag from the displayable cast to DebouncedForm, and calls owner methods. Those owner methods
 * change screens or update state shared through the controller: the current message, selected
 * message, selected conversation and editing contact. Screen 1 with the exit command and screen 2
 * fall through to a common create-or-exit step; unknown codes ignore the event.
 */
package woit.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import unnamed.RecordEntry;
import unnamed.ChatThread;
import unnamed.Contact;
import unnamed.DebouncedForm;
import unnamed.ItemRegistry;

/**
 * Handles one command event in its own thread.
 */
final class CommandHandler extends Thread {
    /**
     * Compared by reference, not by label, against the owner's command objects in most handlers,
     * so only the exact Command instance the owner created matches.
     */
    private final Command command;
    /**
     * List screens cast this to DebouncedForm to read the selected index or the focused item's
     * tag, so those screens must be DebouncedForm instances or the cast throws ClassCastException.
     */
    private final Displayable displayable;
    /**
     * Source of every command object, screen change and piece of shared state this handler
     * touches.
     */
    private ScreenController owner;

    /**
     * Only stores the three references; nothing is handled until run() executes.
     */
    CommandHandler(ScreenController owner, Command command, Displayable displayable) {
        this.owner = owner;
        this.command = command;
        this.displayable = displayable;
    }

    /*
     * All command events are dispatched here, with a switch on the currently
     * active screen. Screens that break out of the switch fall back to the
     * common handling at the end.
     */
    public final void run() {
        // The code is read when run() starts, so the handler chosen follows the screen current at
        // that moment, not necessarily the one that raised the command.
        switch (ScreenController.getScreenManager(owner).getCurrentCode()) {
        case 1:
            // On screen 1 the exit command leaves the switch and reaches exitApp at the end; any
            // other command is taken as a menu choice.
            if (command == ScreenController.getExitCommand(owner)) {
                break;
            }
            this.exitOrChoice();
            return;

        case 2:
            break;

        case 3:
            // Without a current message the editor text is not copied, and the handler still runs.
            if (ScreenController.getCurrentMessage(owner) != null) {
                // The text box is copied into the current message before any command is handled,
                // so Send, Save and Back all see the edited text. The size holds the character
                // count: 42 typed characters give 42.
                ScreenController.getCurrentMessage(owner).setText(ScreenController.getMessageBox(owner).getString());
                ScreenController.getCurrentMessage(owner).setSize((short) ScreenController.getMessageBox(owner).size());
            }
            this.backSendOrSave();
            return;

        case 4:
            this.backOrPickContact();
            return;

        case 5:
            this.cancelOrConfirm();
            return;

        case 6:
            this.contactBackOrAdd();
            return;

        case 7:
            this.backOrEditContact();
            return;

        // Screens 9, 16 and 18 react only to Back; their other commands are ignored.
        case 9:
        case 16:
        case 18:
            this.backOrMessage();
            return;

        case 10:
            this.backOrInvite();
            return;

        case 11:
            this.backOrSwitch();
            return;

        case 12:
            this.backOrSelectConversation();
            return;

        case 13:
            this.backOrSelectMessage();
            return;

        case 14:
            this.backReplyOrForward();
            return;

        case 15:
            this.backOkOrAgenda();
            return;

        case 19:
            this.yesOrNo();
            return;

        case 20:
            // Screen 20 handles confirm and exit itself and does not reach the common create check
            // below.
            if (command == ScreenController.getConfirmCommand(owner)) {
                owner.recoverProfile();
            } else if (command == ScreenController.getExitCommand(owner)) {
                owner.exitApp();
            }
            return;

        case 21:
            this.confirmReferral();
            return;

        case 22:
            this.backInviteOrAgenda();
            return;

        case 23:
            this.backOrSettings();
            return;

        case 24:
            this.backOrSaveProfile();
            return;

        case 25:
            this.confirmSubscription();
            return;

        case 26:
            this.stopThread();
            return;

        case 27:
            this.backDeleteOrResendDraft();
            return;

        case 28:
            this.checkOrExit();
            return;

        case 29:
            this.yesOrGoBack();
            return;

        // Codes not listed, such as 8 and 17, drop the command silently.
        default:
            return;
        }
        // Reached only from screen 1 with the exit command or from screen 2; create is tested
        // before exit, and any other command does nothing.
        if (command == ScreenController.getCreateCommand(owner)) {
            owner.createProfile();
            return;
        }
        if (command == ScreenController.getExitCommand(owner)) {
            owner.exitApp();
        }
    }

    /**
     * Screen 28: confirm starts the registration check, exit quits, anything else is ignored.
     */
    private void checkOrExit() {
        if (command == ScreenController.getConfirmCommand(owner)) {
            owner.checkRegistration();
        } else if (command == ScreenController.getExitCommand(owner)) {
            owner.exitApp();
        }
    }

    /**
     * Screen 29: confirm shows the welcome screen and Back returns to the previous screen.
     */
    private void yesOrGoBack() {
        if (command == ScreenController.getConfirmCommand(owner)) {
            owner.showWelcome();
        } else if (command == ScreenController.getBackCommand(owner)) {
            ScreenController.goBack(owner);
        }
    }

    /**
     * Screen 26: any command wakes one thread waiting on the owner's lock; the command itself is
     * not inspected.
     */
    private void stopThread() {
        // notify must be called while holding lock, or it throws
        // IllegalMonitorStateException. It wakes a single thread waiting on that lock.
        synchronized (owner.lock) {
            owner.lock.notify();
        }
    }

    /**
     * Yes clears the profile form and rebuilds it with the flags false and true; No shows the
     * terms screen.
     */
    private void yesOrNo() {
        if (command == ScreenController.getYesCommand(owner)) {
            owner.resetProfileForm();
            owner.createProfileForm(false, true);
        } else if (command == ScreenController.getNoCommand(owner)) {
            owner.showTerms();
        }
    }

    private void confirmReferral() {
        if (command == ScreenController.getConfirmCommand(owner)) {
            // The referral is stored on the profile before the form is reset and rebuilt, so the
            // typed value is taken while the field still holds it.
            owner.profile.setReferral(owner.referralField.getString());
            owner.resetProfileForm();
            owner.createProfileForm(false, false);
        } else if (command == ScreenController.getBackCommand(owner)) {
            ScreenController.goBack(owner);
        }
    }

    /**
     * Runs after run() has copied the editor text into the current message, so Send and Save act
     * on the edited text.
     */
    private void backSendOrSave() {
        if (command == ScreenController.getBackCommand(owner)) {
            ScreenController.goBack(owner);
        } else if (command == ScreenController.getSendCommand(owner)) {
            owner.sendCurrentMessage();
        } else if (command == ScreenController.getSaveCommand(owner)) {
            ScreenController.getModel(owner).saveMessage(ScreenController.getCurrentMessage(owner));
        }
    }

    /**
     * Screen 5: cancel asks to confirm discarding the message, confirm sends the code.
     */
    private void cancelOrConfirm() {
        if (command == ScreenController.getCancelCommand(owner)) {
            owner.confirmCancelMessage();
        } else if (command == ScreenController.getConfirmCommand(owner)) {
            owner.sendCode();
        }
    }

    private void contactBackOrAdd() {
        if (command == ScreenController.getBackCommand(owner)) {
            // The form is discarded before leaving so no half-edited contact remains when the
            // agenda is shown again.
            owner.discardContactForm();
            ScreenController.goBack(owner);
        } else if (command.getLabel().equals("Adicionar")) {
            // A failed save has shown its alert, which returns to the form to be fixed.
            if (owner.saveNewContact()) {
                owner.showAgenda();
            }
        } else if (command.getLabel().equals("Salvar")) {
            if (owner.saveEditedContact()) {
                owner.showAgenda();
            }
        }
    }

    private void backOrEditContact() {
        DebouncedForm tl = (DebouncedForm) displayable;
        // The index is read before Back is checked, so it is taken even when not used.
        int pos = tl.getSelectedIndex();
        if (command == ScreenController.getBackCommand(owner)) {
            ScreenController.goBack(owner);
            return;
        }
        ItemRegistry contacts = owner.getContactBook();
        // Looked up before the command is known, so Add and Sync also perform this lookup by key
        // order; any unmatched command, such as a plain select, opens the edit form for this
        // contact.
        Contact selected = contacts.getKeyEntryAt(pos);
        if (command == ScreenController.getEditCommand(owner)) {
            owner.showContactForm(selected);
        } else if (command == ScreenController.getDeleteCommand(owner)) {
            owner.confirmDeleteContact(selected);
        } else if (command == ScreenController.getAddCommand(owner)) {
            // A null contact opens the form empty, for a new entry.
            owner.showContactForm(null);
        } else if (command == ScreenController.getSyncCommand(owner)) {
            owner.syncAgenda(contacts);
        } else {
            owner.showContactForm(selected);
        }
    }

    private void backOrSelectMessage() {
        // Back here returns to the conversation list directly instead of the generic previous
        // screen.
        if (command == ScreenController.getBackCommand(owner)) {
            owner.showConversations();
            return;
        }
        Object p;
        DebouncedForm tl = (DebouncedForm) displayable;
        // Items whose tag is not a RecordEntry, including a null tag, make every non-Back command
        // do nothing.
        if ((p = tl.getItem().getTag()) instanceof RecordEntry) {
            // The selection is stored first so the delete confirmation and the viewer both read
            // the same message.
            ScreenController.setSelectedMessage(owner, (RecordEntry) p);
            if (command == ScreenController.getDeleteCommand(owner)) {
                owner.confirmDeleteMessage(ScreenController.getSelectedMessage(owner));
            } else {
                // For an unread message, the stored copy is updated and the editor text and current
                // message are cleared before the draft is shown.
                if (ScreenController.getSelectedMessage(owner).isUnread()) {
                    ScreenController.getModel(owner).loadMessage(ScreenController.getSelectedMessage(owner));
                    ScreenController.clearMessageBox(owner, null);
                    ScreenController.setCurrentMessage(owner, null);
                }
                ScreenController.showMessage(owner, ScreenController.getSelectedMessage(owner));
            }
        }

    }

    /**
     * Screen 14: the reply and forward branches are chosen by the label of the owner's select
     * command, not by the command that fired.
     */
    private void backReplyOrForward() {
        if (command == ScreenController.getBackCommand(owner)) {
            // Both editor fields are emptied before returning so the next composition starts
            // blank.
            ScreenController.clearMessageBox(owner, null);
            ScreenController.clearRecipientField(owner, null);
            owner.showConversation(ScreenController.getSelectedConversation(owner));
        } else if ("Responder" == ScreenController.getSelectCommand(owner).getLabel()) {
            ScreenController.clearMessageBox(owner, null);
            ScreenController.clearRecipientField(owner, null);
            // A new RecordEntry is created so nothing from the viewed message carries over except
            // the fields copied below.
            ScreenController.setCurrentMessage(owner, new RecordEntry());
            // use sender as recipient
            ScreenController.getCurrentMessage(owner).setAddress(ScreenController.getSelectedMessage(owner).getAddress());
            // Reply and forward both start a fresh RecordEntry with direction 1, so no state from the
            // viewed message carries over except what is copied here.
            ScreenController.getCurrentMessage(owner).setDirection((byte) 1);

            // senders with an "@" are answered with type 3
            if (ScreenController.getSelectedMessage(owner).getAddress().indexOf("@") != -1) {
                // For example, a sender "user@host" gives a reply of type 3, while a sender
                // "5551234" of type 2 gives a reply of type 2.
                ScreenController.getCurrentMessage(owner).setType((byte) 3);
            } else {
                ScreenController.getCurrentMessage(owner).setType(ScreenController.getSelectedMessage(owner).getType());
            }
            // Reply already has a recipient, so it goes straight to the editor.
            owner.showMessageEditor();
        } else if ("Encaminhar" == ScreenController.getSelectCommand(owner).getLabel()) {
            ScreenController.clearMessageBox(owner, null);
            ScreenController.clearRecipientField(owner, null);
            ScreenController.setCurrentMessage(owner, new RecordEntry());
            ScreenController.getCurrentMessage(owner).setDirection((byte) 1);
            // Only the text is copied; the address stays unset for the user to choose.
            ScreenController.getCurrentMessage(owner).setText(ScreenController.getSelectedMessage(owner).getText());
            // Same type rule as reply: an "@" in the sender's address forces type 3.
            if (ScreenController.getSelectedMessage(owner).getAddress().indexOf("@") != -1) {
                ScreenController.getCurrentMessage(owner).setType((byte) 3);
            } else {
                ScreenController.getCurrentMessage(owner).setType(ScreenController.getSelectedMessage(owner).getType());
            }
            // Forward opens the composer for the chosen type so a recipient can be entered, with
            // the invite flag false.
            owner.showComposer(ScreenController.getCurrentMessage(owner).getType(), false);
        }

    }

    private void backOrInvite() {
        if (command == ScreenController.getBackCommand(owner)) {
            ScreenController.setCurrentMessage(owner, null);
            ScreenController.goBack(owner);
        } else {
            DebouncedForm tl = (DebouncedForm) displayable;
            // Position 0 opens an invite composer of type 1, position 1 one of type 3; any other
            // position does nothing.
            int ch = tl.getSelectedIndex();

            switch (ch) {
            case 0:
                owner.showComposer((byte) 1, true);
                break;

            case 1:
                owner.showComposer((byte) 3, true);
                break;
            }
        }
    }

    private void backOrSwitch() {
        if (command == ScreenController.getBackCommand(owner)) {
            ScreenController.goBack(owner);
        } else {
            DebouncedForm tl = (DebouncedForm) displayable;
            // Positions 0 to 2 open a composer of type 1, 2 or 3, without the invite flag;
            // position 3 lists drafts; others are ignored.
            int ch = tl.getSelectedIndex();

            switch (ch) {
            case 0:
                owner.showComposer((byte) 1, false);
                break;

            case 1:
                owner.showComposer((byte) 2, false);
                break;

            case 2:
                owner.showComposer((byte) 3, false);
                break;

            case 3:
                owner.showDrafts();
                break;
            }
        }
    }

    /**
     * Screen 15: expects a current message to be set, since its address is written on the invite
     * command.
     */
    private void backOkOrAgenda() {
        if (command == ScreenController.getBackCommand(owner)) {
            ScreenController.setCurrentMessage(owner, null);
            ScreenController.goBack(owner);
        } else if (command == ScreenController.getInviteCommand(owner)) {
            // An empty recipient shows an alert and leaves the current message unchanged.
            if (ScreenController.getRecipientField(owner).getString().equals("")) {
                ScreenController.showAlert(owner,"Destinatário inválido", "Por favor digite um destinatário para continuar.");
            } else {
                ScreenController.getCurrentMessage(owner).setAddress(ScreenController.getRecipientField(owner).getString());
                owner.showMessageEditor();
            }
        } else {
            // Any other command opens the contact list to pick a recipient.
            owner.showContacts();
        }

    }

    /**
     * Screen 24: only Back and update act; update saves the profile changes.
     */
    private void backOrSaveProfile() {
        if (command == ScreenController.getBackCommand(owner)) {
            ScreenController.goBack(owner);
        } else if (command == ScreenController.getUpdateCommand(owner)) {
            owner.saveProfileChanges();
        }

    }

    private void confirmSubscription() {
        // Back clears the current message and shows a fixed owner screen rather than the previous
        // one.
        if (command == ScreenController.getBackCommand(owner)) {
            ScreenController.setCurrentMessage(owner, null);
            owner.showMyQuaseFree();
        } else if (command == ScreenController.getConfirmCommand(owner)) {
            owner.confirmSubscription();
        }
    }

    private void exitOrChoice() {
        DebouncedForm tl = (DebouncedForm) displayable;
        // Positions 0 to 7 map to the main menu actions; position 2 asks for confirmation before
        // checking messages, and other positions do nothing.
        int ch = tl.getSelectedIndex();

        switch (ch) {
        case 0:
            owner.showMessagesMenu();
            break;

        case 1:
            owner.showConversations();
            break;

        case 2:
            owner.confirmCheckMessages();
            break;

        case 3:
            owner.showAgenda();
            break;

        case 4:
            owner.showInviteMenu();
            break;

        case 5:
            owner.showApplications();
            break;

        case 6:
            owner.showMyQuaseFree();
            break;

        case 7:
            owner.showHelp();
            break;

        }
    }

    private void backOrSettings() {
        if (command == ScreenController.getBackCommand(owner)) {
            // Back leaves through the owner's settings exit instead of the generic previous
            // screen.
            owner.leaveSettings();
        } else {
            DebouncedForm tl = (DebouncedForm) displayable;
            int ch = tl.getSelectedIndex();

            switch (ch) {
            case 0:
                owner.resetProfileForm();
                // Position 0 rebuilds the profile form with its first flag true, unlike the
                // referral and Yes paths, which pass false.
                owner.createProfileForm(true, false);
                break;

            case 1:
                owner.showSubscribe();
                break;

            case 2:
                owner.showStatistics();
                break;

            // Position 3 asks the server for the operators' status, shown when it answers.
            case 3:
                ScreenController.getModel(owner).checkOperatorStatus();
                break;
            }
        }
    }

    private void backOrMessage() {
        // Back also clears the current message so the next composition starts fresh.
        if (command == ScreenController.getBackCommand(owner)) {
            ScreenController.setCurrentMessage(owner, null);
            ScreenController.goBack(owner);
        }
    }

    /**
     * Screen 22: same recipient check as screen 15, but a valid recipient sends the invite at once
     * instead of opening the editor.
     */
    private void backInviteOrAgenda() {
        if (command == ScreenController.getBackCommand(owner)) {
            ScreenController.setCurrentMessage(owner, null);
            ScreenController.goBack(owner);
        } else if (command == ScreenController.getInviteCommand(owner)) {
            if (ScreenController.getRecipientField(owner).getString().equals("")) {
                ScreenController.showAlert(owner,"Destinatário inválido", "Por favor digite um destinatário para continuar.");
            } else {
                ScreenController.getCurrentMessage(owner).setAddress(ScreenController.getRecipientField(owner).getString());
                owner.sendInviteMessage();
            }
        } else {
            owner.showContacts();
        }

    }

    private void backOrPickContact() {
        // Any command but Back picks a contact; every command ends by going back to the previous
        // screen.
        if (command != ScreenController.getBackCommand(owner)) {
            DebouncedForm tl = (DebouncedForm) displayable;
            int pos = tl.getSelectedIndex();
            ItemRegistry contacts = owner.getContactBook();

            // E-mail messages index the list of contacts with e-mail and take the email; other messages index
            // the key-ordered list and take the phone. The position must come from the list built
            // in the same order.
            if (ScreenController.getCurrentMessage(owner).isEmail()) {
                Contact selected = contacts.getLabelEntryAt(pos);
                // The chosen contact is stored on the controller so the previous screen can use
                // it.
                ScreenController.setEditingContact(owner, selected); // share it
                owner.setRecipient(selected.getEmail());
            } else {
                Contact selected = contacts.getKeyEntryAt(pos);
                ScreenController.setEditingContact(owner, selected); // share it
                owner.setRecipient(selected.getPhone());
            }
        }
        ScreenController.goBack(owner);
    }

    private void backDeleteOrResendDraft() {
        if (command == ScreenController.getBackCommand(owner)) {
            ScreenController.goBack(owner);
        } else if (command == ScreenController.getDeleteAllCommand(owner)) {
            // A null draft is passed for Delete All, the same convention the conversation list
            // uses.
            owner.confirmDeleteDraft(null);
        } else {
            Object p;
            DebouncedForm tl = (DebouncedForm) displayable;
            // Unlike a conversation's message list, nothing is checked here. Non-RecordEntry data
            // throws ClassCastException, and null data fails when its type is read.
            p = ((RecordEntry) tl.getItem().getTag());
            if (command == ScreenController.getDeleteCommand(owner)) {
                owner.confirmDeleteDraft((RecordEntry) p);
            } else {
                // The draft becomes the current message, and the composer opens for its stored
                // type without the invite flag.
                ScreenController.setCurrentMessage(owner, (RecordEntry) p);
                owner.showComposer(((RecordEntry) p).getType(), false);
            }
        }
    }

    private void backOrSelectConversation() {
        if (command == ScreenController.getBackCommand(owner)) {
            ScreenController.goBack(owner);
        } else {
            Object p;
            DebouncedForm tl = (DebouncedForm) displayable;
            // Tags that are not ChatThread make every non-Back command do nothing, including
            // Delete All.
            if ((p = tl.getItem().getTag()) instanceof ChatThread) {
                // Stored even for Delete All, where the confirmation receives null instead of this
                // conversation.
                ScreenController.setSelectedConversation(owner, (ChatThread) p);
                if (command == ScreenController.getDeleteCommand(owner)) {
                    owner.confirmDeleteConversation(ScreenController.getSelectedConversation(owner));
                } else if (command == ScreenController.getDeleteAllCommand(owner)) {
                    owner.confirmDeleteConversation(null);
                } else {
                    owner.showConversation(ScreenController.getSelectedConversation(owner));
                }
            }
        }
    }

}
