/*
 * Drives the screens of a MIDP messaging client. It builds LCDUI forms and pushes each one onto a
 * NavigationStack under a numeric screen id, and every command goes to a CommandHandler, which
 * reads this controller's private state through the static accessors at the end. Profile, agenda,
 * drafts, conversations and network work come from the SmsController created in the constructor.
 * Typed input waits in TextField, ChoiceGroup and Command fields until a method such as
 * createProfile, sendCode or sendCurrentMessage reads it. Modal prompts are pushed as id-0
 * entries, and the result of waitForAnswer or waitForDismiss picks the next screen. startApp must
 * run first, since it builds the stack that most screen methods navigate through.
 */
package woit.ui;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

import unnamed.AnimatedTextItem;
import unnamed.ChatThread;
import unnamed.Contact;
import unnamed.ConfirmAlert;
import unnamed.DebouncedForm;
import unnamed.DisplayableEntry;
import unnamed.ErrorForm;
import unnamed.ItemRegistry;
import unnamed.NavigationStack;
import unnamed.RecordEntry;
import unnamed.SegmentedBarItem;
import unnamed.SmsController;
import unnamed.SpriteSheet;
import unnamed.T9TextItem;
import unnamed.UserAccount;

/**
 * Implements CommandListener so each screen it builds can register this object with
 * setCommandListener. Most fields below belong to one screen and are overwritten whenever that
 * screen is built again, so they always refer to the latest instance.
 */
public final class ScreenController implements CommandListener {
	private MIDlet midlet;

	/**
	 * Created in the constructor with a back reference to this controller; it serves the stored
	 * data and network calls behind the screens.
	 */
	private SmsController model;
	/**
	 * Cached profile. getProfile loads it only while this is null, so showStartScreen nulls it to
	 * force a fresh load; it is package-private, unlike the rest of the state.
	 */
	UserAccount profile = null;

	/**
	 * The profile form fields are replaced each time createProfileForm runs and are read by
	 * createProfile, saveProfileChanges and recoverProfile. Which of them exist depends on the
	 * mode the form was built in, so each reader expects its own mode's fields.
	 */
	private TextField nameField; // perfil
	private TextField nickField;
	private TextField phoneField;
	private TextField emailField;
	private TextField cepField;
	private TextField genderField;
	private TextField birthDateField;
	private TextField passwordField;
	private TextField passwordConfirmField;
	/**
	 * Built by the referral form in showTerms; createProfile reads it, so registration needs that
	 * form to have been shown first.
	 */
	protected TextField referralField;

	/**
	 * Built by showComposer for the recipient's phone number or e-mail and filled by setRecipient.
	 */
	private TextField recipientField;
	/**
	 * Reused by showMessageEditor while non-null; showComposer nulls it so the next edit builds an
	 * editor sized for the new message type.
	 */
	private TextBox messageBox;
	/**
	 * Built by showCodeInput and read by sendCode.
	 */
	private T9TextItem codeInput;
	private TextField inviteMessageField;
	/**
	 * Built by showContactForm and read by saveNewContact and saveEditedContact, which require all
	 * three to exist.
	 */
	private TextField contactNameField;
	private TextField contactPhoneField;
	private TextField contactEmailField;
	/**
	 * The screen that uses a command creates it again each time it is built, so each field holds
	 * the latest screen's instance. Back and exit are the exceptions: getBackCommand and
	 * getExitCommand create them once and share them.
	 */
	private Command backCommand;
	private Command createCommand;
	private Command sendCommand;
	private Command saveDraftCommand;
	private Command confirmCommand;
	private Command cancelCommand;
	private Command inviteCommand;
	private Command exitCommand;
	private Command selectCommand;
	private Command agendaCommand;
	private Command updateCommand;
	private Command addContactCommand;
	private Command deleteCommand;
	private Command deleteAllCommand;
	private Command editCommand;
	private Command syncCommand;
	private Command yesCommand;
	private Command noCommand;
	/**
	 * Built once by showStartScreen, with the main menu as root entry id 1. It stays null until
	 * then, which is how startApp tells a first start from a resume.
	 */
	private NavigationStack screenManager;

	/**
	 * Message being composed or sent. showComposer creates one only when this is null; showError,
	 * showStatus, showMessagesMenu and showStartScreen clear it.
	 */
	private RecordEntry currentMessage;

	/**
	 * When non-null, restoreScreen reopens this message, picked in a conversation, instead of a menu.
	 */
	private RecordEntry selectedMessage;
	/**
	 * Set by showContactForm in edit mode and by setEditingContact; saveEditedContact and
	 * getContactEmail read it.
	 */
	private Contact editingContact;
	private Date lastUpdate;

	/**
	 * Set through setSelectedConversation; restoreScreen reopens it and confirmDeleteMessage names
	 * its contact, so both need it non-null.
	 */
	private ChatThread selectedConversation;

	/**
	 * Built by showSubscribe; confirmSubscription reads its selected index, 0 or 1.
	 */
	private ChoiceGroup periodChoice;

	private ChoiceGroup placeChoice;

	/**
	 * Built on the first showLoading call and reused by every later one.
	 */
	private Form loadingForm;
	protected Object lock = new Object();
	/**
	 * Width of the splash form measured in showSplash. buildMainMenu sizes its bars with it, so it
	 * stays 0 if showSplash has not run.
	 */
	private int screenWidth;

	/**
	 * Set by sendInviteMessage and cleared by sendCurrentMessage. While true, restoreScreen and
	 * confirmCancelMessage return to the invite menu instead of the messages menu.
	 */
	protected boolean invitePending = false;

	/**
	 * Only stores the MIDlet and creates the model. No screen exists until startApp runs.
	 */
	public ScreenController(MIDlet midlet) {
		this.midlet = midlet;
		this.model = new SmsController(this);
	}

	/**
	 * Pushes a modal error as an id-0 entry and returns to a screen only after waitForDismiss.
	 * restoreScreen(true) then picks that screen from the previous screen id. Clearing
	 * currentMessage first makes the next composer start a new message instead of reusing the
	 * failed one.
	 */
	public final void showError(final String text, final Image image) {
		this.currentMessage = null;

		ErrorForm errorForm = new ErrorForm("Erro", text, "Ok", image);

		DisplayableEntry entry = new DisplayableEntry(errorForm, 0);
		entry.deactivate(false);
		this.screenManager.navigateTo(entry);

		errorForm.waitForDismiss();

		this.restoreScreen(true);
	}

	/**
	 * Builds the code-entry screen (id 5, locked). It holds an optional description, an optional
	 * warning that case matters, the given image and a T9TextItem. The OK command is attached to
	 * the code item itself and Cancelar to the form; both report to this listener, and sendCode
	 * later reads codeInput.
	 */
	public final void showCodeInput(final Image image,
			final boolean caseSensitive, final String description) {
		Form form = new Form("Digite o código");

		if (description != null) {
			StringItem codeItem = new StringItem(null, description);
			codeItem.setLayout(Item.LAYOUT_CENTER);
			form.append(codeItem);
		}

		ImageItem captchaImage = new ImageItem("", Image.createImage(image),
				Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER, "Imagem inválida");
		codeInput = new T9TextItem("Código", form);
		if (caseSensitive) {
			StringItem attentionItem = new StringItem("Atenção:", "Diferencie maiuscula e minuscula no código.");
			attentionItem.setLayout(Item.LAYOUT_CENTER);
			form.append(attentionItem);
		}
		form.append(captchaImage);
		form.append(codeInput);
		confirmCommand = new Command("Ok", Command.OK, 4);
		cancelCommand = new Command("Cancelar", Command.ITEM, 1);
		form.addCommand(cancelCommand);
		codeInput.setCommand(confirmCommand, this);
		form.setCommandListener(this);
		this.showScreen(form, 5, true);
	}

	/**
	 * Same flow as showError with a Status title. Because restoreScreen gets false, screens 2 and
	 * 20 stay as they are instead of jumping to the welcome screen.
	 */
	public final void showStatus(final String text, final Image image) {
		this.currentMessage = null;

		ErrorForm errorForm = new ErrorForm("Status", text, "Ok", image);

		DisplayableEntry entry = new DisplayableEntry(errorForm, 0);
		entry.deactivate(false);
		this.screenManager.navigateTo(entry);

		errorForm.waitForDismiss();

		this.restoreScreen(false);
	}

	// volta para a tela adequada conforme o id da tela atual
	private void restoreScreen(final boolean isError) {
		switch (this.screenManager.getPreviousCode()) {
		case 1:
		case 9:
		case 10:
		case 11:
		case 12:
		case 15:
		case 16:
		case 18:
		case 19:
		case 21:
		case 23:
		case 24:
		case 26:
			this.screenManager.goBack();
			break;
		// Id 2 is the new-profile form. An error sends the user to the welcome screen; a status
		// message leaves the form showing.
		case 2:
			if (isError) {
				this.showWelcome();
			}
			break;
		// For the editor, the contact picker and code entry, a selected message reopens in the
		// message view. Otherwise invitePending chooses the invite menu over the messages menu.
		case 3:
		case 4:
		case 5:
			if (this.selectedMessage != null) {
				this.showMessage(this.selectedMessage);
			} else if (this.invitePending) {
				this.showInviteMenu();
			} else {
				this.showMessagesMenu();
			}
			break;

		// Ids 6 and 7 are the contact form and the agenda list. Both rebuild the agenda, so an
		// added or edited contact appears in it.
		case 6:
		case 7:
			this.showAgenda();
			break;

		// Ids 13 and 14 are a conversation and a single message. Both rebuild the conversation
		// from selectedConversation, which must be set.
		case 13:
		case 14:
			this.showConversation(this.selectedConversation);
			break;

		// Id 20 is the profile recovery form and follows the same rule as id 2.
		case 20:
			if (isError) {
				this.showWelcome();
			}
			break;

		// Id 22 is the invitation composer, which always returns to the invite menu.
		case 22:
			this.showInviteMenu();
			break;

		// Id 25 is the subscription form, which returns to a rebuilt account menu (id 23).
		case 25:
			this.showMyQuaseFree();
			break;
		default:
			this.screenManager.goBack();
			break;
		}
	}

	/**
	 * Shows a shared loading form directly on the Display without adding a DisplayableEntry
	 * through navigateTo. If the loading icon fails to load, the form stays empty. It is still
	 * kept and shown, and the icon is not retried.
	 */
	protected final void showLoading() {
		if (this.loadingForm == null) {
			try {
				this.loadingForm = new Form("Aguarde");
				AnimatedTextItem loadingText = new AnimatedTextItem("Carregando...", Image.createImage("/loading.png"), this.loadingForm, StringItem.LAYOUT_LEFT);
				this.loadingForm.append(loadingText);
			} catch (IOException e) {
			}
		}

		Display display = Display.getDisplay(this.midlet);
		display.setCurrent(this.loadingForm);
	}

	/**
	 * Each command gets a new CommandHandler built from this controller, the command and its
	 * source screen, and that handler is started. The method is synchronized on this controller,
	 * so two calls never build handlers at the same time.
	 */
	public final synchronized void commandAction(Command command, Displayable screen) {
		CommandHandler handler = new CommandHandler(this, command, screen);
		handler.start();
	}

	/**
	 * On the first start (no stack yet), shows the splash and lets showStartScreen build the
	 * stack. On later calls it shows the stack's current screen again. Any exception goes to
	 * showError with its message.
	 */
	public final void startApp() {
		try {
			if (this.screenManager == null) {
				Image splash = null;
				try {
					splash = Image.createImage("/splash.png");
				} catch (IOException e) {
				}
				// showSplash also sets screenWidth, which the main menu built in showStartScreen
				// needs. That is why it runs before showStartScreen.
				this.showSplash("Inicializando o QuaseFree", splash, "Aguarde...");
				this.showStartScreen();
			} else {
				this.screenManager.showCurrent();
			}
		} catch (Exception ex) {
			this.showError(ex.getMessage(), null);
		}
	}

	/**
	 * Resets the per-screen fields and the cached profile, reloads the profile, and builds the
	 * navigation stack once. It then takes one of three paths: an active profile resets the stack
	 * to the main menu, an inactive one goes to validateProfile, and no profile shows the
	 * first-run form (id 28).
	 */
	public final void showStartScreen() {
		this.nameField = null;
		this.nickField = null;
		this.phoneField = null;
		this.emailField = null;
		this.cepField = null;
		this.genderField = null;
		this.birthDateField = null;
		this.passwordField = null;
		this.profile = null;

		this.recipientField = null;
		this.messageBox = null;
		this.codeInput = null;
		this.inviteMessageField = null;

		this.contactNameField = null;
		this.contactPhoneField = null;
		this.contactEmailField = null;

		this.createCommand = null;
		this.sendCommand = null;
		this.confirmCommand = null;
		this.cancelCommand = null;
		this.selectCommand = null;
		this.agendaCommand = null;
		this.updateCommand = null;
		this.currentMessage = null;

		this.editingContact = null;
		this.lastUpdate = null;

		// profile was just set to null, so getProfile reloads it from SmsController.
		this.profile = this.getProfile();

		if (this.screenManager == null) {
			// buildMainMenu builds a new menu here because screenManager is still null at this
			// point.
			this.screenManager = new NavigationStack(Display.getDisplay(this.midlet), new DisplayableEntry(this.buildMainMenu(), 1), this);

			// avisa quando a memória do aparelho está cheia
			if (this.model.isMemoryLow()) {
				Image alert = null;
				try {
					alert = Image.createImage("/alert.png");
				} catch (IOException e) {
				}
				ConfirmAlert storageAlert = new ConfirmAlert("Alerta", "A memória do seu aparelho está cheia, por favor, apague algumas mensagens.", "Ok", "", alert);
				DisplayableEntry alertEntry = new DisplayableEntry(storageAlert, 0);
				alertEntry.deactivate(false);
				this.screenManager.navigateTo(alertEntry);
				// The answer is ignored; the prompt only offers Ok and serves as a notice.
				storageAlert.waitForAnswer();
			}
		}

		// hasProfile is tested before profile is dereferenced. A device without a profile
		// therefore never calls isActive and falls to the first-run form.
		if (this.model.hasProfile() && this.profile.isActive()) {
			// se tem logon
			this.screenManager.reset();
		} else if (this.model.hasProfile() && this.profile.isActive() == false) {
			// se o perfil não estiver validado
			this.validateProfile();
		} else {
			Form form = new Form("QuaseFree");

			try {
				form.append(new ImageItem("", Image.createImage(Image.createImage("/splash.png")), Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE, "Imagem inválida"));
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			Item titleItem = new StringItem("Caro Usuário!", null);
			Item messageItem = new StringItem(
					null,
					"Antes de começar a utilizar o QuaseFree, é necessário testar se o seu aparelho consegue conectar através da rede de dados GPRS." +
							"Se solicitado,por favor aceite que o QuaseFree utilize a rede de dados.");

			titleItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE);
			messageItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE);
			form.append(titleItem);
			form.append(messageItem);
			// confirmCommand is shared with several other screens. Here it becomes the Continuar
			// of the first-run form, and the handler sees only this latest instance.
			this.confirmCommand = new Command("Continuar", Command.OK, 1);
			form.addCommand(this.confirmCommand);
			form.addCommand(this.getExitCommand());

			form.setCommandListener(this);
			this.showScreen(form, 28, false);
		}
	}

	/**
	 * Closes the model's connection, then calls notifyDestroyed, which by the MIDP rules ends the
	 * MIDlet without calling destroyApp.
	 */
	public final void exitApp() {
		this.model.closeConnection();
		// notify terminates the midlet
		this.midlet.notifyDestroyed();
	}

	/**
	 * Only the connection is closed. On resume, startApp shows the current stack screen again.
	 */
	public final void suspendApp() {
		this.model.closeConnection();
	}

	/**
	 * Comando voltar
	 * 
	 * @return Command
	 */
	private Command getBackCommand() {
		// Created once and shared by the screens that offer it, so one Command instance means back
		// on any of them.
		if (this.backCommand == null) {
			this.backCommand = new Command("Voltar", Command.BACK, 1);
		}
		return this.backCommand;
	}

	private Command getExitCommand() {
		// Created once with priority 3 and shared by the main menu, the first-run form and the
		// registration and recovery forms.
		if (this.exitCommand == null) {
			this.exitCommand = new Command("Sair", Command.EXIT, 3);
		}
		return this.exitCommand;
	}

	/**
	 * Wraps the screen in a DisplayableEntry under the given id and pushes it. That id is what
	 * restoreScreen later reads back as the previous code. When locked is true, lockScreen is
	 * called before the push.
	 */
	private void showScreen(final Displayable screen, final int id,
			final boolean locked) {
		if (locked) {
			this.lockScreen();
		}
		this.screenManager.navigateTo(new DisplayableEntry(screen, id));
	}

	private synchronized void lockScreen() {

	}

	/**
	 * Sets the ticker on the stack's root displayable, the main menu, not on the screen currently
	 * showing.
	 */
	public final void showTicker(final String text) {
		Ticker ticker = new Ticker(text);
		this.screenManager.getRootDisplayable().setTicker(ticker);
	}

	/**
	 * Builds the main menu only while the stack does not exist yet. After that it returns the
	 * stack's root, cast to DebouncedForm, so the root must keep that type.
	 */
	private Displayable buildMainMenu() {
		DebouncedForm mainMenu = null;
		if (this.screenManager == null) {
			int width = this.screenWidth;

			mainMenu = new DebouncedForm("QuaseFree");

			// Text pending in the model, if any, scrolls as a ticker across the main menu.
			String message = this.model.getPendingText();
			if (message != null) {
				Ticker ticker = new Ticker(message);
				mainMenu.setTicker(ticker);
			}

			try {
				// Frames 0 to 7 of the 24x24 sheet go to the eight items in order. An exception
				// stops the remaining items, but the commands below are still added.
				SpriteSheet menuIcons = new SpriteSheet("/mp.png", 24, 24);
				mainMenu.addItem(new SegmentedBarItem("Mensagem", menuIcons.getFrame(0), width));
				mainMenu.addItem(new SegmentedBarItem("Conversas", menuIcons.getFrame(1), width));
				mainMenu.addItem(new SegmentedBarItem("Receber Recados", menuIcons.getFrame(2), width));
				mainMenu.addItem(new SegmentedBarItem("Agenda", menuIcons.getFrame(3), width));
				mainMenu.addItem(new SegmentedBarItem("Convidar Amigo", menuIcons.getFrame(4), width));
				mainMenu.addItem(new SegmentedBarItem("Aplicações Orvex", menuIcons.getFrame(5), width));
				mainMenu.addItem(new SegmentedBarItem("Meu QuaseFREE", menuIcons.getFrame(6), width));
				mainMenu.addItem(new SegmentedBarItem("Ajuda", menuIcons.getFrame(7), width));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			mainMenu.addCommand(this.getExitCommand());
			// Selecionar is the default command, so activating an item fires it.
			this.selectCommand = new Command("Selecionar", Command.OK, 1);
			mainMenu.setDefaultCommand(this.selectCommand);
			mainMenu.setCommandListener(this);
		} else {
			mainMenu = (DebouncedForm) this.screenManager.getRootDisplayable();
		}

		return mainMenu;
	}

	/**
	 * Builds the profile form in one of three modes, pushes it and returns it. Editing (id 24)
	 * shows name, nick, e-mail and CEP with Atualizar. Recovery (id 20) shows phone and password
	 * with Recuperar. Otherwise (id 2) it shows the full registration form with Criar. Fields are
	 * prefilled from profile, which must be non-null; the password fields start empty.
	 */
	public final Displayable createProfileForm(final boolean isEditing,
			final boolean isPasswordRecovery) {
		Form formatProfile = new Form("Novo Perfil");

		this.nameField = new TextField("Nome:", this.profile.getName(), 40, TextField.INITIAL_CAPS_WORD);
		this.nameField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);

		// Nick is prefilled from getNick(). Further down, sex comes from getSex() and birth date
		// from getCountry().
		this.nickField = new TextField("Nick:", this.profile.getNick(), 12, TextField.INITIAL_CAPS_WORD);
		this.nickField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);

		this.emailField = new TextField("E-mail:", this.profile.getEmail(), 200, TextField.EMAILADDR);
		this.emailField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);

		// CEP is limited to 8 numeric characters.
		this.cepField = new TextField("CEP:", this.profile.getCep(), 8, TextField.NUMERIC);
		this.cepField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);

		formatProfile.setCommandListener(this);

		if (isEditing) {
			formatProfile.setTitle("Modificando Perfil");
			formatProfile.append(this.nameField);
			formatProfile.append(this.nickField);
			formatProfile.append(this.emailField);
			formatProfile.append(this.cepField);
			this.updateCommand = new Command("Atualizar", Command.OK, 1);
			formatProfile.addCommand(this.updateCommand);
			formatProfile.addCommand(this.getBackCommand());
			this.showScreen(formatProfile, 24, false);
		} else {
			// Phone field with a maximum of 15 characters. Registration validation later requires
			// at least 10.
			this.phoneField = new TextField("Telefone(DDD + Telefone):",
					this.profile.getPhone(), 15, TextField.PHONENUMBER);
			this.phoneField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);

			// Both recovery and registration cap the password at 8 characters.
			this.passwordField = new TextField("Senha:", "", 8, TextField.PASSWORD);
			this.passwordField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);

			if (isPasswordRecovery) {
				formatProfile.setTitle("Recuperando Perfil");

				Item linkItem = new StringItem(
						"*Esqueceu sua senha? Recupere-a no endereço: http://www.orvex.example/quasefree/minhasenha", null);
				linkItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);

				formatProfile.append(this.phoneField);
				formatProfile.append(this.passwordField);
				formatProfile.append(linkItem);

				this.confirmCommand = new Command("Recuperar", Command.OK, 1);

				formatProfile.addCommand(this.confirmCommand);
				formatProfile.addCommand(this.getExitCommand());

				this.showScreen(formatProfile, 20, false);
			} else {
				// Compared with passwordField by isRegistrationValid; only registration mode
				// builds it.
				this.passwordConfirmField = new TextField("Redigite sua Senha:",
						"", 8, TextField.PASSWORD);
				this.passwordConfirmField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);

				this.genderField = new TextField("Sexo:",
						this.profile.getSex(), 2, TextField.INITIAL_CAPS_SENTENCE);
				this.genderField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);

				// The 8-character numeric cap means the later length check of at least 8 accepts
				// exactly 8 digits.
				this.birthDateField = new TextField("Data de Nascimento:",
						this.profile.getCountry(), 8, TextField.NUMERIC);
				this.birthDateField.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);

				formatProfile.append(this.nameField);
				formatProfile.append(this.nickField);
				formatProfile.append(this.birthDateField);
				formatProfile.append(this.genderField);
				formatProfile.append(this.phoneField);
				formatProfile.append(this.passwordField);
				formatProfile.append(this.passwordConfirmField);
				formatProfile.append(this.emailField);
				formatProfile.append(this.cepField);
				this.createCommand = new Command("Criar", Command.OK, 1);
				formatProfile.addCommand(this.createCommand);
				formatProfile.addCommand(this.getExitCommand());

				this.showScreen(formatProfile, 2, false);
			}
		}

		return formatProfile;
	}

	/**
	 * Shows the text editor for currentMessage (id 3, locked). The editor is built only when
	 * messageBox is null, so text typed earlier is still there when the editor is shown again.
	 */
	public final Displayable showMessageEditor() {
		if (this.messageBox == null) {
			this.messageBox = new TextBox("", "", 120, TextField.INITIAL_CAPS_SENTENCE);
			this.messageBox.setTitle("Digite sua mensagem");
			// currentMessage must be non-null here. Torpedos keep 120 characters and every other
			// type gets 4096, though setMaxSize may grant less than it asks for.
			if (this.currentMessage.isTorpedo()) {
				this.messageBox.setMaxSize(120);
			} else if (this.currentMessage.isRecado()) {
				this.messageBox.setMaxSize(4096);
			} else {
				this.messageBox.setMaxSize(4096);
			}

			// setString throws IllegalArgumentException if the text is longer than the
			// granted maximum.
			this.messageBox.setString(this.currentMessage.getText());
			// The handler reads Enviar and Salvar through getSendCommand and getSaveCommand.
			this.sendCommand = new Command("Enviar", Command.OK, 1);
			this.saveDraftCommand = new Command("Salvar", Command.ITEM, 1);
			this.messageBox.addCommand(this.getBackCommand());
			this.messageBox.addCommand(this.sendCommand);
			this.messageBox.addCommand(this.saveDraftCommand);
			this.messageBox.setCommandListener(this);
		}

		this.showScreen(this.messageBox, 3, true);

		return this.messageBox;
	}

	/**
	 * Shows a contact picker (id 4) built from the agenda, after the loading form appears.
	 * currentMessage must be set, since its type decides which agenda entries are listed.
	 */
	public final Displayable showContacts() {
		this.showLoading();
		DebouncedForm contactsForm = null;
		contactsForm = new DebouncedForm("Agenda");
		boolean clean = true;
		// The width comes from whatever is current on the Display after showLoading.
		int imageWidth = Display.getDisplay(this.midlet).getCurrent()
				.getWidth();

		ItemRegistry usersAgenda = this.model.getAgenda();
		try {
			if (usersAgenda != null) {
				Enumeration users = null;
				// E-mail messages list the agenda's label entries, and all other messages list its
				// key entries.
				if (this.currentMessage.isEmail()) {
					users = usersAgenda.getLabelEntries();
				} else {
					users = usersAgenda.getKeyEntries();
				}
				while (users.hasMoreElements()) {
					clean = false;
					Contact contact = (Contact) users.nextElement();
					// The icon sheet is loaded again for every contact.
					SpriteSheet menuUsers = new SpriteSheet("/menuUsers.png",
							12, 22);
					SegmentedBarItem segment = new SegmentedBarItem(contact
							.getName(), menuUsers.getFrame(0), imageWidth);
					contactsForm.addItem(segment);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Selecionar is added only when at least one contact was listed. A null or empty agenda
		// leaves only the back command.
		if (!clean) {
			this.selectCommand = new Command("Selecionar", Command.OK, 1);
			contactsForm.setDefaultCommand(this.selectCommand);
		}
		contactsForm.addCommand(this.getBackCommand());
		contactsForm.setCommandListener(this);
		this.showScreen(contactsForm, 4, false);

		return contactsForm;
	}

	/**
	 * Shows a splash form directly on the Display and records its width in screenWidth for
	 * buildMainMenu. A null image or any append failure only prints a message; the loading text is
	 * still shown.
	 */
	public final void showSplash(final String title, final Image splash,
			final String loading) {
		Form form = new Form(title);
		try {
			form.append(new ImageItem(null, splash,
					Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER,
					"Imagem inválida."));
		} catch (Exception ex) {
			System.out.println(" Imagem em connection Splah não está funcionando.");
		}

		StringItem loadItem = new StringItem(loading, null);
		loadItem.setLayout(Item.LAYOUT_CENTER);
		form.append(loadItem);

		Display.getDisplay(this.midlet).setCurrent(form);

		this.screenWidth = form.getWidth();
	}

	/**
	 * A null argument opens an empty Novo Contato form; a contact is kept in editingContact and
	 * prefills Editando Contato. Both forms use confirmCommand, labelled Adicionar or Salvar, and
	 * id 6. For a new contact, editingContact keeps whatever value it had.
	 */
	public final Displayable showContactForm(final Contact newContact) {

		Form form = null;
		Contact contact = null;
		if (newContact == null) {
			contact = new Contact();
			form = new Form("Novo Contato");
		} else {
			this.editingContact = newContact;
			contact = newContact;
			form = new Form("Editando Contato");
		}

		this.contactNameField = new TextField("Nome:", contact.getName(), 40, TextField.INITIAL_CAPS_WORD);

		this.contactPhoneField = new TextField("Número:", contact.getPhone(), 16, TextField.PHONENUMBER);

		this.contactEmailField = new TextField("E-mail:", contact.getEmail(), 200, TextField.EMAILADDR);

		form.append(this.contactNameField);
		form.append(this.contactPhoneField);
		form.append(this.contactEmailField);

		if (newContact == null) {
			this.confirmCommand = new Command("Adicionar", Command.OK, 1);
		} else {
			this.confirmCommand = new Command("Salvar", Command.OK, 1);
		}

		form.addCommand(this.confirmCommand);
		form.addCommand(this.getBackCommand());

		form.setCommandListener(this);

		this.showScreen(form, 6, false);

		return form;
	}

	/**
	 * Lists the agenda's key entries (id 7) with Sincronizar and Adicionar. With at least one
	 * contact, Editar is the default and Remover is added; otherwise Adicionar is the default. A
	 * null agenda or a failure while listing is caught, leaving the entries added so far.
	 */
	public final Displayable showAgenda() {
		this.showLoading();
		DebouncedForm agendaForm = null;

		boolean clean = true;

		agendaForm = new DebouncedForm("Agenda");
		int imageWidth = Display.getDisplay(this.midlet).getCurrent()
				.getWidth();

		try {
			ItemRegistry usersAgenda = this.model.getAgenda();
			Enumeration users = usersAgenda.getKeyEntries();
			while (users.hasMoreElements()) {
				clean = false;
				Contact contact = (Contact) users.nextElement();
				SpriteSheet menuUsers = new SpriteSheet("/menuUsers.png", 12, 22);
				SegmentedBarItem segment = new SegmentedBarItem(contact
						.getName(), menuUsers.getFrame(0), imageWidth);
				agendaForm.addItem(segment);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		agendaForm.addCommand(this.getBackCommand());
		this.addContactCommand = new Command("Adicionar", Command.OK, 1);

		this.syncCommand = new Command("Sincronizar", Command.SCREEN, 3);
		agendaForm.addCommand(this.syncCommand);

		agendaForm.addCommand(this.addContactCommand);

		// clean stays true only if the loop added nothing, for example when getAgenda returned
		// null and the exception was caught.
		if (!clean) {
			this.editCommand = new Command("Editar", Command.SCREEN, 1);
			this.deleteCommand = new Command("Remover", Command.SCREEN, 2);
			agendaForm.setDefaultCommand(this.editCommand);
			agendaForm.addCommand(this.deleteCommand);
		} else {
			agendaForm.setDefaultCommand(this.addContactCommand);
		}

		agendaForm.addCommand(this.getBackCommand());

		agendaForm.setCommandListener(this);

		this.showScreen(agendaForm, 7, false);

		return agendaForm;
	}

	/**
	 * Builds the applications screen (id 9) from the model's status string, one StringItem row per
	 * pair. getApplications must not return null.
	 */
	public final void showApplications() {
		Form applicationsForm = new Form("Aplicações Orvex");

		int indice;
		int indiceF;
		String nome = this.model.getApplications();
		if (nome.indexOf(":") != -1) {
			boolean fim = false;

			while (fim == false) {
				// getApplications is read as "label:status" pairs separated by '|'. For example,
				// "A:on|B:off" gives the rows A/on and B/off. Every pair after the first must also
				// contain ':', or substring(0, -1) throws StringIndexOutOfBoundsException.
				indice = nome.indexOf(":");
				String operadora = nome.substring(0, indice);
				nome = nome.substring(indice + 1);
				indiceF = nome.indexOf("|");
				String status = null;

				if (indiceF == -1) {
					status = nome;
					fim = true;
				} else {
					status = nome.substring(0, indiceF);
					nome = nome.substring(indiceF + 1);
				}

				StringItem applicationItem = new StringItem(operadora, status);
				applicationItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
				applicationsForm.append(applicationItem);
			}
		} else {
			// Without any ':', the whole string becomes one label with empty text, for example a
			// plain notice.
			StringItem applicationItem = new StringItem(nome, "");
			applicationItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
			applicationsForm.append(applicationItem);
		}

		applicationsForm.addCommand(this.getBackCommand());

		applicationsForm.setCommandListener(this);

		this.showScreen(applicationsForm, 9, false);
	}

	/**
	 * Static help text on its own screen (id 18), with back only.
	 */
	public final void showHelp() {
		Form helpForm = new Form("Ajuda");
		StringItem helpItem = new StringItem(
				"",
				"Para obter mais informações de como utilizar o aplicativo, por favor acesse o endereço http://www.orvex.example/quasefree lá além de informações de como utilizar o aplicativo você também encontra informações sobre o seu QuaseFREE.");
		helpItem.setLayout(Item.LAYOUT_LEFT);
		helpForm.append(helpItem);
		helpForm.addCommand(this.getBackCommand());
		helpForm.setCommandListener(this);
		this.showScreen(helpForm, 18, false);

	}

	/**
	 * Two entries, torpedo and e-mail, using frames 0 and 1 (id 10). It does not call showLoading,
	 * so the width comes from the screen showing when it is called.
	 */
	public final void showInviteMenu() {
		DebouncedForm mensagemForm = null;
		mensagemForm = new DebouncedForm("Convidando Amigo");

		int imageWidth = Display.getDisplay(this.midlet).getCurrent()
				.getWidth();

		try {
			SpriteSheet inviteIcon = new SpriteSheet("/menuMensagem.png", 24, 24);
			mensagemForm.addItem(new SegmentedBarItem("Convidar por torpedo",
					inviteIcon.getFrame(0), imageWidth));
			mensagemForm.addItem(new SegmentedBarItem("Convidar por e-mail",
					inviteIcon.getFrame(1), imageWidth));
		} catch (Exception ex) {
			System.out.println("Erro ao gerar as imagens da lista.");
		}

		this.selectCommand = new Command("Selecionar", Command.OK, 1);
		mensagemForm.addCommand(this.getBackCommand());
		mensagemForm.setDefaultCommand(this.selectCommand);
		mensagemForm.setCommandListener(this);
		this.showScreen(mensagemForm, 10, false);

	}

	/**
	 * Shows four entries in the order Torpedo Web, Recado, E-mail, Rascunhos, using frames 0, 2, 1
	 * and 3 of the sheet (id 11).
	 */
	public final void showMessagesMenu() {
		// Clearing both fields makes the next composer start a new message and stops restoreScreen
		// from reopening a message.
		this.currentMessage = null;
		this.selectedMessage = null;
		DebouncedForm mensagemForm = null;
		mensagemForm = new DebouncedForm("Mensagem");

		int imageWidth = Display.getDisplay(this.midlet).getCurrent()
				.getWidth();

		try {
			SpriteSheet messageIcon = new SpriteSheet("/menuMensagem.png", 24, 24);
			mensagemForm.addItem(new SegmentedBarItem("Torpedo Web",
					messageIcon.getFrame(0), imageWidth));
			mensagemForm.addItem(new SegmentedBarItem("Recado",
					messageIcon.getFrame(2), imageWidth));
			mensagemForm.addItem(new SegmentedBarItem("E-mail",
					messageIcon.getFrame(1), imageWidth));
			mensagemForm.addItem(new SegmentedBarItem("Rascunhos",
					messageIcon.getFrame(3), imageWidth));
		} catch (Exception ex) {
			System.out.println("Erro ao gerar as imagens da lista.");
		}

		this.selectCommand = new Command("Selecionar", Command.OK, 1);
		mensagemForm.addCommand(this.getBackCommand());
		mensagemForm.setDefaultCommand(this.selectCommand);
		mensagemForm.setCommandListener(this);

		this.showScreen(mensagemForm, 11, false);
	}

	/**
	 * Account menu (id 23) with profile, subscription, statistics and operator status entries,
	 * using frames 0, 2, 1 and 3.
	 */
	public final void showMyQuaseFree() {
		DebouncedForm myQuaseFreeForm = null;
		myQuaseFreeForm = new DebouncedForm("Meu QuaseFree");

		int imageWidth = Display.getDisplay(this.midlet).getCurrent()
				.getWidth();
		try {
			SpriteSheet qfLogo = new SpriteSheet("/menuQF.png", 24, 24);
			myQuaseFreeForm.addItem(new SegmentedBarItem("Meu Perfil",
					qfLogo.getFrame(0), imageWidth));
			myQuaseFreeForm.addItem(new SegmentedBarItem("Assinar QuaseFree",
					qfLogo.getFrame(2), imageWidth));
			myQuaseFreeForm.addItem(new SegmentedBarItem("Estatísticas",
					qfLogo.getFrame(1), imageWidth));
			myQuaseFreeForm.addItem(new SegmentedBarItem("Status Operadoras",
					qfLogo.getFrame(3), imageWidth));
		} catch (Exception ex) {
			System.out.println("Erro ao gerar as imagens da lista.");
		}

		this.selectCommand = new Command("Selecionar", Command.OK, 1);
		myQuaseFreeForm.addCommand(this.getBackCommand());
		myQuaseFreeForm.setDefaultCommand(this.selectCommand);
		myQuaseFreeForm.setCommandListener(this);

		this.showScreen(myQuaseFreeForm, 23, false);
	}

	/**
	 * Lists the saved drafts (id 27) after the loading form. Each bar shows a type prefix, a text
	 * preview and the date, and carries its draft as tag. Reenviar is the default command, with
	 * Remover and Remover Todas beside it.
	 */
	public final void showDrafts() {
		this.showLoading();
		DebouncedForm draftForm = new DebouncedForm("Rascunhos");

		// getDrafts yields the saved drafts here as RecordEntry objects.
		Enumeration drafts = this.model.getDrafts();

		try {
			SpriteSheet conversationIcons = new SpriteSheet("/menuConversas.png", 21, 15);

			Image messageIcon = conversationIcons.getFrame(2);

			int imageWidth = Display.getDisplay(this.midlet).getCurrent()
			.getWidth();

			draftForm.addCommand(this.getBackCommand());
			this.selectCommand = new Command("Reenviar", Command.OK, 1);
			this.deleteCommand = new Command("Remover", Command.SCREEN, 1);
			draftForm.addCommand(this.deleteCommand);

			this.deleteAllCommand = new Command("Remover Todas", Command.SCREEN, 2);
			draftForm.addCommand(this.deleteAllCommand);

			draftForm.setDefaultCommand(this.selectCommand);
			draftForm.setCommandListener(this);
			while (drafts.hasMoreElements()) {
				RecordEntry menssage = (RecordEntry) drafts.nextElement();

				String dateFormat = this.formatDate(menssage.getTimestamp());

				// Preview length: a 35-character text is cut to its first 20 characters, and a
				// 12-character one is shown whole.
				int limite = 20;

				if (menssage.getText().length() >= 20) {
					limite = 20;
				} else {
					limite = menssage.getText().length();
				}

				String text = menssage.getText().substring(0, limite);
				// [T] marks torpedos, [R] recados and [E] everything else, the same prefixes
				// showConversation uses.
				String statusFormat = null;
				if (menssage.isTorpedo()) {
					statusFormat = "[T] ";
				} else if (menssage.isRecado()) {
					statusFormat = "[R] ";
				} else {
					statusFormat = "[E] ";
				}

				SegmentedBarItem segment = new SegmentedBarItem(statusFormat + text,
						messageIcon, imageWidth);
				segment.addSegment(null, dateFormat, 100);
				// The tag lets the selected bar carry its RecordEntry, so nothing has to be looked
				// up by position.
				segment.setTag(menssage);

				draftForm.addItem(segment);
			}

			// With no drafts, only the back command remains.
			if (draftForm.size() == 0) {
				draftForm.removeCommand(this.selectCommand);
				draftForm.removeCommand(this.deleteCommand);
				draftForm.removeCommand(this.deleteAllCommand);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.showScreen(draftForm, 27, false);

	}

	/**
	 * Lists the conversations (id 12). Each bar shows the contact's name and three counters
	 * (unread, new, total), and carries its ChatThread as tag.
	 */
	public final void showConversations() {
		this.showLoading();
		DebouncedForm messagesForm = new DebouncedForm("Conversas");
		Enumeration users = this.model.getConversations();

		try {
			SpriteSheet conversationIcons = new SpriteSheet("/menuConversas.png", 21, 15);
			SpriteSheet userIcons = new SpriteSheet("/menuUsers.png", 12, 22);

			Image oldMessageOff = conversationIcons.getFrame(0);
			Image oldMessageOn = conversationIcons.getFrame(1);
			Image newMessageOn = conversationIcons.getFrame(3);
			Image newMessageOff = conversationIcons.getFrame(2);
			Image total = conversationIcons.getFrame(4);

			Image agendaUserIcon = userIcons.getFrame(0);
			Image otherUserIcon = userIcons.getFrame(1);

			messagesForm.addCommand(this.getBackCommand());
			this.selectCommand = new Command("Selecionar", Command.OK, 1);
			this.deleteCommand = new Command("Remover", Command.SCREEN, 2);

			this.deleteAllCommand = new Command("Remover Todas", Command.SCREEN, 3);
			messagesForm.addCommand(this.deleteCommand);
			messagesForm.addCommand(this.deleteAllCommand);

			messagesForm.setDefaultCommand(this.selectCommand);
			messagesForm.setCommandListener(this);

			int imageWidth = Display.getDisplay(this.midlet).getCurrent()
				.getWidth();

			while (users.hasMoreElements()) {
			    ChatThread thread = (ChatThread) users.nextElement();

				String name = thread.getContact().getName();

				Image icon = otherUserIcon;
				// Contacts that have an id get the agenda user icon; the others get the second
				// user icon.
				if (thread.getContact().hasId()) {
					icon = agendaUserIcon;
				}

				SegmentedBarItem segment = new SegmentedBarItem(name, icon, imageWidth);

				Image unreadIcon = oldMessageOff;
				Image newIcon = newMessageOff;
				
				// A counter's icon is lit only when its count is non-zero. For example, unread 2,
				// new 0 and total 5 show "2" with oldMessageOn, "0" with newMessageOff and "5"
				// with the total icon.
				if(thread.getUnreadCount() != 0){
					unreadIcon = oldMessageOn;
				}
				if(thread.getNewCount() != 0){
					newIcon = newMessageOn;
				}

				segment.addSegment(unreadIcon, new StringBuffer().append(thread.getUnreadCount()).toString(), 33);
				segment.addSegment(newIcon, new StringBuffer().append(thread.getNewCount()).toString(), 33);
				segment.addSegment(total, new StringBuffer().append(thread.getMessageCount()).toString(), 33);
				
				segment.setTag(thread);
				messagesForm.addItem(segment);
			}

			// An empty list keeps only the back command.
			if (messagesForm.size() == 0) {
				messagesForm.removeCommand(this.deleteCommand);
				messagesForm.removeCommand(this.deleteAllCommand);
				messagesForm.removeCommand(this.selectCommand);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.showScreen(messagesForm, 12, false);

	}

	/**
	 * Lists the messages of a conversation (id 13) after the loading form. The conversation must
	 * be non-null, and its contact's name becomes the title.
	 */
	public final void showConversation(final ChatThread conversation) {
		this.showLoading();
		// Clears selectedMessage so that a later restore from the editor does not reopen a message.
		this.selectedMessage = null;
		Contact user = conversation.getContact();
		DebouncedForm messageForm = new DebouncedForm(user.getName());
		Enumeration messages = this.model.getMessages(conversation);

		try {
			SpriteSheet conversaIcon = new SpriteSheet(
					"/menuConversas.png", 21, 15);
			
			// Icon type,date, status
			Image readIcon = conversaIcon.getFrame(0);
			Image userIcon = conversaIcon.getFrame(1);
			Image readIconON = conversaIcon.getFrame(3);
			Image userIconON = conversaIcon.getFrame(2);

			int imageWidth = Display.getDisplay(this.midlet).getCurrent()
			.getWidth();

			messageForm.addCommand(this.getBackCommand());
			this.deleteCommand = new Command("Remover", Command.SCREEN, 2);
			this.selectCommand = new Command("Selecionar", Command.OK, 1);

			messageForm.setDefaultCommand(this.selectCommand);
			messageForm.addCommand(this.deleteCommand);
			messageForm.setCommandListener(this);
			while (messages.hasMoreElements()) {
				RecordEntry menssage = (RecordEntry) messages.nextElement();
				int limite = 20;

				// Same 20-character preview rule as showDrafts.
				if (menssage.getText().length() >= 20) {
					limite = 20;
				} else {
					limite = menssage.getText().length();
				}

				String text = menssage.getText().substring(0, limite);

				long timestamp = menssage.getTimestamp();
				String dateFormat = this.formatDate(timestamp);

				if (menssage.isTorpedo()) {
					text = "[T] " + text;
				} else if (menssage.isRecado()) {
					text = "[R] " + text;
				} else {
					text = "[E] " + text;
				}
				
				Image icon = readIcon;

				// Direction 2 is the same value that showMessage labels "De:". Such messages get
				// userIcon only while unread and readIcon otherwise. All other messages get lit
				// icons: userIconON for torpedos or those with a read notice, readIconON for the rest.
				if (menssage.getDirection() == 2) {
					if (menssage.isUnread()) {
						icon = userIcon;
					}
				} else if (menssage.isTorpedo() || menssage.hasReadNotice()) {
					icon = userIconON;
				} else {
					icon = readIconON;
				}
				
				SegmentedBarItem segment = new SegmentedBarItem(text, icon, imageWidth);
				segment.addSegment(null, dateFormat, 100);
				segment.setTag(menssage);

				messageForm.addItem(segment);
			}

			if (messageForm.size() == 0) {
				messageForm.removeCommand(this.deleteCommand);
				messageForm.removeCommand(this.selectCommand);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.showScreen(messageForm, 13, false);

	}

	/**
	 * Formats a timestamp as day/month/year hour:minute in the default time zone. Calendar.MONTH
	 * is zero-based, so 1 is added and the third month prints "03". A four-digit year passes
	 * through padTwoDigits unchanged.
	 */
	private String formatDate(long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(timestamp));
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);

		String date = new StringBuffer().append(ScreenController.padTwoDigits(day))
				.append('/').append(ScreenController.padTwoDigits(month)).append('/')
				.append(ScreenController.padTwoDigits(year)).append(' ')
				.append(ScreenController.padTwoDigits(hour)).append(':').append(
						ScreenController.padTwoDigits(min)).toString();

		return date;
	}

	/**
	 * Pads with one leading zero when the value is 9 or less. For example, 7 gives "07", 0 gives
	 * "00" and 12 gives "12".
	 */
	private static String padTwoDigits(int value) {
		if (value <= 9) {
			return new StringBuffer("0").append(value).toString();
		} else {
			return new StringBuffer().append(value).toString();
		}

	}

	/**
	 * Shows one message (id 14) with address, date and full text. selectCommand becomes Responder
	 * or Encaminhar depending on the direction.
	 */
	private void showMessage(final RecordEntry message) {
		this.showLoading();
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL);

		Form messageForm = new Form("Mensagem");

		String label;
		String fromTo;
		String commandLabel;
		// Direction 2 shows "De:" with Responder. Any other value shows "Para:" with Encaminhar.
		if (message.getDirection() == 2) {
			fromTo = "De: ";
			commandLabel = "Responder";
		} else {
			fromTo = "Para: ";
			commandLabel = "Encaminhar";
		}
		
		label = message.getAddress();
		String date;
		date = this.formatDate(message.getTimestamp());
		
		
		StringItem labelItem = new StringItem(null, new StringBuffer()
				.append(fromTo).append(label).toString(),
				StringItem.PLAIN);
		StringItem dateItem = new StringItem(null, new StringBuffer().append(
				"Data: ").append(date).toString(), StringItem.PLAIN);
		StringItem textItem = new StringItem(null, new StringBuffer().append(
				"\n\n").append(message.getText()).toString(),
				StringItem.PLAIN);

		labelItem.setLayout(Item.LAYOUT_LEFT
				| Item.LAYOUT_NEWLINE_BEFORE);
		dateItem.setLayout(Item.LAYOUT_LEFT
				| Item.LAYOUT_NEWLINE_BEFORE);
		textItem.setLayout(Item.LAYOUT_LEFT
				| Item.LAYOUT_NEWLINE_BEFORE);
		// The header lines use a small bold proportional font, and the body starts after two blank
		// lines.
		labelItem.setFont(font);
		dateItem.setFont(font);
		messageForm.append(labelItem);
		messageForm.append(dateItem);
		messageForm.append(textItem);

		this.selectCommand = new Command(commandLabel,
				Command.OK, 1);
		messageForm.addCommand(this.getBackCommand());
		messageForm.addCommand(this.selectCommand);

		messageForm.setCommandListener(this);
		this.showScreen(messageForm, 14, false);

	}

	/**
	 * An existing currentMessage is kept, such as a draft or a prepared message. Only when it is
	 * null does this start a new message of the given type, with direction 1 and not unread.
	 */
	public final void showComposer(final byte type, final boolean isInvitation) {
		// Nulling messageBox makes showMessageEditor build a fresh editor for this message.
		// Clearing editingContact makes getContactEmail return an empty string.
		this.messageBox = null;
		this.recipientField = null;
		this.editingContact = null;
		// numberTo is always empty, so the recipient field starts blank. Only the non-invitation
		// path fills it below.
		String numberTo = "";

		if (this.currentMessage == null) {
			this.currentMessage = new RecordEntry();
			this.currentMessage.setType(type);
			this.currentMessage.setDirection((byte) 1);
			this.currentMessage.setUnread(false);
		}
		Form composer = new Form("");

		if (this.currentMessage.isTorpedo()) {
			// Torpedo web
			composer.setTitle("Novo Torpedo Web");
			this.recipientField = new TextField("Número do telefone:", "", 20,
					TextField.PHONENUMBER);
		} else if (this.currentMessage.isRecado()) {
			// recado
			composer.setTitle("Novo Recado");
			this.recipientField = new TextField("Número do telefone:", numberTo,
					20, TextField.PHONENUMBER);
		} else {
			// email
			composer.setTitle("Novo E-mail");
			this.recipientField = new TextField("E-mail do destinatário:",
					numberTo, 200, TextField.EMAILADDR);
		}

		composer.append(this.recipientField);

		// The invitation title replaces the type-specific title. The invitation text field exists
		// only for e-mail messages and takes up to 1000 characters.
		if (isInvitation) {
			composer.setTitle("Convidando Amigo");

			if (this.currentMessage.isEmail()) {
				this.inviteMessageField = new TextField("Mensagem do convite",
						"", 1000,
						TextField.INITIAL_CAPS_SENTENCE);
				composer.append(this.inviteMessageField);

			}
		}

		// Agenda opens the contact picker. The OK command reads Convidar for invitations and Ok
		// otherwise.
		this.agendaCommand = new Command("Agenda", Command.ITEM, 2);
		if (isInvitation) {
			this.inviteCommand = new Command("Convidar", Command.OK, 1);
		} else {
			this.inviteCommand = new Command("Ok", Command.OK, 1);
		}
		composer.addCommand(this.getBackCommand());
		composer.addCommand(this.agendaCommand);
		composer.addCommand(this.inviteCommand);
		composer.setCommandListener(this);

		if (isInvitation) {
			this.showScreen(composer, 22, false);
		} else {
			// setRecipient must come after composer.append, since notifyStateChanged throws
			// IllegalStateException for an Item not owned by a Form.
			this.setRecipient(this.currentMessage.getAddress());

			this.showScreen(composer, 15, true);
		}
	}

	/**
	 * Statistics screen (id 16), headed by the model's statistics time. Each row of getStatistics
	 * holds a label at index 0 and a value at index 1; for example, {"X", "3"} shows label "X:"
	 * over the text "3".
	 */
	public final void showStatistics() {
		Form statisticsForm = new Form("Estatísticas");
		String[][] statistics = this.model.getStatistics();
		StringItem date = new StringItem("Última atualização: ", this
				.formatDate(this.model.getStatisticsTime()));
		
		statisticsForm.append(date);
		
		for (int i = 0; i < statistics.length; i++) {
			StringItem statisticItem = new StringItem(new StringBuffer().append(
					statistics[i][0]).append(":\n").toString(), statistics[i][1]
					+ "\n");
			statisticItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
			statisticsForm.append(statisticItem);
		}

		statisticsForm.addCommand(this.getBackCommand());

		statisticsForm.setCommandListener(this);

		this.showScreen(statisticsForm, 16, false);
	}

	/**
	 * Shows the terms prompt. Acceptance leads to the referral-code form (id 21), whose field
	 * createProfile later reads; rejection exits the application.
	 */
	public final void showTerms() {
		ConfirmAlert termos = new ConfirmAlert(
				"Termo de Utilização",
				"Confirmo que li e aceito os termos e condições de licença para utilização do QuaseFree, disponível no endereço www.orvex.example/quasefree/termo acessado via  browser do seu computador ou do seu celular, estando a par de toda sua íntegra, submetendo-me ao seu teor. Florianópolis, 26 de Abril de 2007.",
				"Aceito", "Rejeito", null);
		DisplayableEntry alertEntry = new DisplayableEntry(termos, 0);
		alertEntry.deactivate(false);
		this.screenManager.navigateTo(alertEntry);
		if (termos.waitForAnswer()) {
			if (this.profile == null) {
				// getProfile stores what it loads in the field itself, so its return value is not
				// needed here.
				this.getProfile();
			}
			Form indicacao = new Form("Indicação");
			StringItem itemInfo = new StringItem(null,
					"Se você foi indicado por um revendedor QuaseFree ou amigo," +
							"informe abaixo o código recebido (o seu bônus que será ativado após a primeira assinatura). Caso contrário, deixe em branco.",
					Item.HYPERLINK);
			// Prefilled from the profile's referral, 15 characters at most, any input mode.
			this.referralField = new TextField("Código:",
					this.profile.getReferral(), 15, TextField.ANY);
			this.referralField.setLayout(Item.LAYOUT_LEFT
					| Item.LAYOUT_NEWLINE_BEFORE);
			indicacao.append(itemInfo);
			indicacao.append(this.referralField);
			this.confirmCommand = new Command("Avançar", Command.OK, 1);
			indicacao.addCommand(this.confirmCommand);
			indicacao.addCommand(this.getBackCommand());
			indicacao.setCommandListener(this);
			this.showScreen(indicacao, 21, false);
		} else {
			this.exitApp();
		}
	}

	/**
	 * Subscription screen (id 25). An e-mail that is empty or lacks '@' gives an information-only
	 * screen with back. Otherwise it shows the period and payment-place choices with Continuar.
	 */
	public final void showSubscribe() {
		Form assinarQF = new Form("Assinar QuaseFree");

		if (this.profile.getEmail().equals("") || this.profile.getEmail().indexOf("@") == -1) {
			StringItem info = new StringItem("Importante:", "Para efetuar a assinatura do QuaseFree pelo aplicativo é necessário que você possua um e-mail válido no seu perfil.Por favor atualize-o para continuar.", Item.PLAIN);
			assinarQF.append(info);
		} else {
			StringItem info = new StringItem("Importante:",
					"Selecione abaixo o período da sua licença e o local de pagamento do seu boleto e em seguida pressione Continuar.",
					Item.PLAIN);
			this.periodChoice = new ChoiceGroup("Período da licença:", ChoiceGroup.POPUP);
			// Indexes 0 and 1 of each group are what confirmSubscription reads back and passes to
			// sendBoleto.
			final String[] pTexts = new String[] { "3 Meses", "6 Meses" };
			this.periodChoice.append(pTexts[0], null);
			this.periodChoice.append(pTexts[1], null);

			this.placeChoice = new ChoiceGroup("Local:", ChoiceGroup.POPUP);
			final String[] lTexts = new String[] { "Boleto", "Casas Lotéricas" };
			this.placeChoice.append(lTexts[0], null);
			this.placeChoice.append(lTexts[1], null);

			assinarQF.append(info);
			assinarQF.append(this.periodChoice);
			assinarQF.append(this.placeChoice);

			this.confirmCommand = new Command("Continuar", Command.OK, 1);
			assinarQF.addCommand(this.confirmCommand);
		}
		assinarQF.addCommand(this.getBackCommand());
		assinarQF.setCommandListener(this);
		this.showScreen(assinarQF, 25, false);
	}

	/**
	 * Asks whether a profile already exists (id 19, locked). Sim is an OK command and Não a BACK
	 * command; the handler reads both through getYesCommand and getNoCommand.
	 */
	public final void showWelcome() {
		Form registrationScreen = new Form("QuaseFree");

		try {
			registrationScreen.append(new ImageItem("",Image.createImage(Image.createImage("/splash.png")),Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_NEWLINE_AFTER,"Imagem inválida"));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		Item titleItem = new StringItem("Bem Vindo", null);
		Item messageItem = new StringItem(null,
				"Você já possui um perfil no QuaseFree?");

		titleItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
		messageItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
		registrationScreen.append(titleItem);
		registrationScreen.append(messageItem);

		this.yesCommand = new Command("Sim", Command.OK, 1);
		this.noCommand = new Command("Não", Command.BACK, 2);

		registrationScreen.addCommand(this.yesCommand);
		registrationScreen.addCommand(this.noCommand);

		registrationScreen.setCommandListener(this);
		this.showScreen(registrationScreen, 19, true);
	}

	/**
	 * Shows an error Alert directly on the Display, leaving the navigation stack untouched. By the
	 * LCDUI rule for setCurrent with an Alert, the display returns to the previous screen once the
	 * alert is dismissed.
	 */
	private void showAlert(final String title, final String text) {
		Alert alert = new Alert(title, text, null, AlertType.ERROR);
		Display.getDisplay(this.midlet).setCurrent(alert);
	}

	/**
	 * Requires a name plus a phone or an e-mail. A name with empty phone and e-mail shows an alert
	 * and returns false. Name and phone with an empty e-mail are saved as given.
	 */
	protected final boolean saveNewContact() {
		boolean saved = false;
		if (!this.contactNameField.getString().equals("")
				&& (!this.contactPhoneField.getString().equals("") || !this.contactEmailField
						.getString().equals(""))) {
			Contact newContact = new Contact();
			newContact.setName(this.contactNameField.getString());
			newContact.setPhone(this.contactPhoneField.getString());
			newContact.setEmail(this.contactEmailField.getString());
			this.model.addContact(newContact);
			saved = true;
		} else {
			this
					.showAlert("Atenção",
							"Para adicionar um novo contato é necessário preencher o nome e telefone ou e-mail.");
		}
		return saved;
	}

	/**
	 * recipientField must exist. notifyStateChanged informs the containing Form's
	 * ItemStateListener, if there is one, as though the user had edited the field.
	 */
	protected final void setRecipient(final String record) {
		this.recipientField.setString(record);
		this.recipientField.notifyStateChanged();
	}

	/**
	 * When the invitation text field exists, its text replaces the message text. The model then
	 * gets the message, and invitePending routes later restores to the invite menu.
	 */
	protected final void sendInviteMessage() {
		if (this.inviteMessageField != null) {
			this.currentMessage.setText(this.inviteMessageField.getString());
		}

		this.model.inviteFriend(this.currentMessage);
		this.invitePending = true;
	}

	/**
	 * On Sim, deletes the contact and pushes a rebuilt agenda; on Não, pops the prompt back to the
	 * list.
	 */
	protected final void confirmDeleteContact(final Contact contact) {
		Image alert = null;
		try {
			alert = Image.createImage("/alert.png");
		} catch (IOException e) {
		}
		ConfirmAlert deleteAlert = new ConfirmAlert("Confirmação",
				"Você tem certeza que deseja remover o contato?", "Sim", "Não", alert);
		DisplayableEntry alertEntry = new DisplayableEntry(deleteAlert, 0);
		alertEntry.deactivate(false);
		this.screenManager.navigateTo(alertEntry);

		if (deleteAlert.waitForAnswer()) {
			this.model.deleteContact(contact);
			// carregar a lista novamente
			this.showAgenda();
		} else {
			this.screenManager.goBack();
		}
	}

	/**
	 * Same rule as saveNewContact, applied to editingContact, which showContactForm must have set.
	 * makeCopy is called before the fields are overwritten, and updateContact then receives the
	 * changed contact.
	 */
	protected final boolean saveEditedContact() {
		boolean saved = false;
		if (!this.contactNameField.getString().equals("")
				&& (!this.contactPhoneField.getString().equals("") || !this.contactEmailField
						.getString().equals(""))) {
			this.editingContact.makeCopy();
			this.editingContact.setName(this.contactNameField.getString());
			this.editingContact.setPhone(this.contactPhoneField.getString());
			this.editingContact.setEmail(this.contactEmailField.getString());
			this.model.updateContact(this.editingContact);
			saved = true;
		} else {
			this
					.showAlert("Atenção",
							"Por favor preencha o nome e telefone ou e-mail do seu contato para finalizar a edição.");
		}
		return saved;
	}

	/**
	 * Returns the model's agenda as is, possibly null.
	 */
	protected final ItemRegistry getContactBook() {
		return this.model.getAgenda();
	}

	/**
	 * Vibrates for 1000 milliseconds.
	 */
	public final void vibrate() {
		Display.getDisplay(this.midlet).vibrate(1000);
	}

	/**
	 * Returns true when the user accepts. Acceptance pops the prompt back to the screen below it;
	 * refusal shows the messages menu, which also clears currentMessage and selectedMessage.
	 */
	public final boolean confirm(final String msg) {
		Image alert = null;
		try {
			alert = Image.createImage("/alert.png");
		} catch (IOException e) {
		}
		boolean accepted = false;
		ConfirmAlert confirmMessagesAlert = new ConfirmAlert("Atenção",
				msg, "Sim", "Não", alert);
		DisplayableEntry alertEntry = new DisplayableEntry(
				confirmMessagesAlert, 0);
		alertEntry.deactivate(false);
		this.screenManager.navigateTo(alertEntry);
		if (confirmMessagesAlert.waitForAnswer()) {
			accepted = true;
			this.screenManager.goBack();
		} else {
			this.showMessagesMenu();
		}
		return accepted;
	}

	/**
	 * On Ok, passes the URL to platformRequest; a ConnectionNotFoundException is only printed.
	 * Otherwise the prompt is popped.
	 */
	public final void finishRegistration(final String msg, final String url) {
		ConfirmAlert registrationAlert = new ConfirmAlert(
				"Finalização do Registro", msg, "Ok", "", null);
		DisplayableEntry alertEntry = new DisplayableEntry(registrationAlert,
				0);
		alertEntry.deactivate(false);
		this.screenManager.navigateTo(alertEntry);
		if (registrationAlert.waitForAnswer()) {
			try {
				this.midlet.platformRequest(url);
			} catch (ConnectionNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			this.screenManager.goBack();
		}
	}

	/**
	 * On Sim, asks the model to check for new messages; otherwise pops the prompt.
	 */
	public final void confirmCheckMessages() {
		Image readAlert = null;
		try {
			readAlert = Image.createImage("/splash.png");
		} catch (IOException e) {
		}
		ConfirmAlert messagesAlert = new ConfirmAlert("Recados",
				"Você irá verificar se existem novos recados. Deseja continuar?",
				"Sim", "Não", readAlert);
		DisplayableEntry alertEntry = new DisplayableEntry(messagesAlert,
				0);
		alertEntry.deactivate(false);
		this.screenManager.navigateTo(alertEntry);
		if (messagesAlert.waitForAnswer()) {
			this.model.checkMessages();
		} else {
			this.screenManager.goBack();
		}
	}

	/**
	 * With next true and the prompt accepted, pops the prompt and shows the conversation list. Any
	 * other case runs showStartScreen, which resets the screen fields and starts the start-up flow
	 * again.
	 */
	public final void showStatusAndGo(final String msg, final boolean next) {

		ConfirmAlert messagesAlert = new ConfirmAlert("Status", msg, "Ok", "",
				null);
		DisplayableEntry alertEntry = new DisplayableEntry(messagesAlert,
				0);
		alertEntry.deactivate(false);
		this.screenManager.navigateTo(alertEntry);
		if (messagesAlert.waitForAnswer() && next) {
			this.screenManager.goBack();
			this.showConversations();
		} else {
			this.showStartScreen();
		}
	}

	/**
	 * On Sim, removes the draft and pushes a rebuilt drafts list; on Não, pops the prompt.
	 */
	protected final void confirmDeleteDraft(final RecordEntry draft) {

		Image alert = null;
		try {
			alert = Image.createImage("/alert.png");
		} catch (IOException e) {
		}
		ConfirmAlert deleteAlert = new ConfirmAlert("Confirmação",
				"Você tem certeza que deseja remover o rascunho?", "Sim", "Não", alert);
		DisplayableEntry alertEntry = new DisplayableEntry(deleteAlert, 0);
		alertEntry.deactivate(false);
		this.screenManager.navigateTo(alertEntry);

		if (deleteAlert.waitForAnswer()) {
			this.model.removeDraft(draft);
			this.showDrafts();
		} else {
			this.screenManager.goBack();
		}
	}

	/**
	 * Each row {type, status} becomes a "type:" label over its status. The time shown is the
	 * current time, not a stored one. It shares id 16 with statistics, so restoreScreen pops it
	 * the same way.
	 */
	public final void showOperatorStatus(final String[][] status) {
		Form statusForm = new Form("Status das Operadoras");
		StringItem date = new StringItem("Última atualização: ", this
				.formatDate(SmsController.currentTimeMillis()));
		String type = "";
		String messageStatus = "";
		statusForm.append(date);

		for (int i = 0; i < status.length; i++) {

			type = status[i][0];
			messageStatus = status[i][1];

			StringItem statisticItem = new StringItem(new StringBuffer().append(
					type).append(":").toString(), messageStatus);
			statisticItem.setLayout(Item.LAYOUT_LEFT);
			statusForm.append(statisticItem);
		}

		statusForm.addCommand(this.getBackCommand());

		statusForm.setCommandListener(this);

		this.showScreen(statusForm, 16, false);
	}

	/**
	 * A null conversation means all conversations: the prompt changes and clearData runs instead
	 * of deleteConversation. Either way, acceptance rebuilds the conversation list and refusal
	 * pops the prompt.
	 */
	public final void confirmDeleteConversation(final ChatThread conversation) {
		Image alert = null;
		try {
			alert = Image.createImage("/alert.png");
		} catch (IOException e) {
		}

		if (conversation != null) {
			ConfirmAlert deleteAlert = new ConfirmAlert("Confirmação",
					"Você tem certeza que deseja remover todas as mensagens de " + conversation.getContact().getName() + "?", "Sim", "Não", alert);
			DisplayableEntry alertEntry = new DisplayableEntry(deleteAlert, 0);
			alertEntry.deactivate(false);
			this.screenManager.navigateTo(alertEntry);

			if (deleteAlert.waitForAnswer()) {
				this.model.deleteConversation(conversation);
				this.showConversations();
			} else {
				this.screenManager.goBack();
			}
		} else if (conversation == null) {
			ConfirmAlert deleteAlert = new ConfirmAlert("Confirmação",
					"Você tem certeza que deseja remover todas as mensagens de conversas?", "Sim", "Não", alert);
			DisplayableEntry alertEntry = new DisplayableEntry(deleteAlert, 0);
			alertEntry.deactivate(false);
			this.screenManager.navigateTo(alertEntry);

			if (deleteAlert.waitForAnswer()) {
				this.model.clearData();
				this.showConversations();
			} else {
				this.screenManager.goBack();
			}
		}
	}

	/**
	 * selectedConversation must be set, since its contact's name appears in the prompt and the
	 * conversation is rebuilt from it.
	 */
	public final void confirmDeleteMessage(final RecordEntry messageDelete) {
		Image alert = null;
		try {
			alert = Image.createImage("/alert.png");
		} catch (IOException e) {
		}

		ConfirmAlert deleteAlert = new ConfirmAlert("Confirmação",
				"Você tem certeza que deseja remover a mensagem de " + this.selectedConversation.getContact().getName() + "?", "Sim", "Não", alert);
		DisplayableEntry alertEntry = new DisplayableEntry(deleteAlert, 0);
		alertEntry.deactivate(false);

		this.screenManager.navigateTo(alertEntry);

		if (deleteAlert.waitForAnswer()) {
			// deleteMessage removes messageDelete. While the conversation still holds messages it
			// is shown again; otherwise the conversation list is shown.
			if (this.model.deleteMessage(messageDelete)) {
				this.showConversation(this.selectedConversation);
			} else {
				this.showConversations();
			}

		} else {
			this.screenManager.goBack();
		}
	}

	/**
	 * Hands the given agenda to the model's sync.
	 */
	public final void syncAgenda(final ItemRegistry usersAgenda) {
		this.model.syncAgenda(usersAgenda);
	}

	/**
	 * Shows the success or failure screen according to the model's connection test.
	 */
	public final void checkRegistration() {
		if (this.model.testConnection()) {
			this.showRegistrationResult(true);
		} else {
			this.showRegistrationResult(false);
		}
	}

	/**
	 * Registration step screen (id 29). Success adds Continuar; failure offers only back, with
	 * help text about the data connection.
	 */
	private void showRegistrationResult(final boolean connected) {
		Form wizard = new Form("QuaseFree");

		try {
			ImageItem logo = new ImageItem("", Image.createImage(Image.createImage("/splash.png")),
					Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_BEFORE|Item.LAYOUT_NEWLINE_AFTER,
					"Imagem invÃ¡lida");
			// titleItem gets only a label and messageItem only text, set below by outcome.
			Item titleItem = new StringItem(null, null);
			StringItem messageItem = new StringItem(null, null);

			if (connected) {
				titleItem.setLabel("SUCESSO");
				messageItem
						.setText("Pressione continuar para prosseguir com o registro.");
				this.confirmCommand = new Command("Continuar", Command.OK, 1);
				wizard.addCommand(this.confirmCommand);
			} else {
				titleItem.setLabel("FALHA NA CONEXÃO");
				messageItem
						.setText("Sua configuração GPRS para aplicativos JAVA precisa estar configurada e ativada. Verifique como configurar o GPRS no Manual do Usuário do seu aparelho ou através do endereço http://www.orvex.example/meucelular. Caso o problema continue, contate sua operadora para requerer a configuração GPRS.");
				wizard.addCommand(this.getBackCommand());
			}

			titleItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE
					| Item.LAYOUT_NEWLINE_AFTER);
			messageItem.setLayout(Item.LAYOUT_CENTER
					| Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);

			wizard.append(logo);
			wizard.append(titleItem);
			wizard.append(messageItem);

			wizard.setCommandListener(this);
		} catch (IOException e) {
		}
		// Also runs after an IOException. In that case the form is empty, with no command and no
		// listener.
		this.showScreen(wizard, 29, false);
	}

	/**
	 * Loads the profile from SmsController only while the cached one is null.
	 */
	public final UserAccount getProfile() {
		if (this.profile == null) {
			this.profile = SmsController.getProfile();
		}
		return this.profile;
	}

	/**
	 * Asks the user to validate the profile. Sim calls confirmRegistration. Sair asks for
	 * confirmation: Sim deletes the user record and exits, Não starts over.
	 */
	private void validateProfile() {
		Image splash = null;
		try {
			splash = Image.createImage("/splash.png");
		} catch (IOException e) {
		}
		ConfirmAlert profileAlert = new ConfirmAlert("Validação do Perfil",
				"O sistema necessita validar o seu perfil. Por favor, pressione Sim para continuar.",
				"Sim", "Sair", splash);
		DisplayableEntry alertEntry = new DisplayableEntry(profileAlert,
				0);
		alertEntry.deactivate(false);
		this.screenManager.navigateTo(alertEntry);
		if (profileAlert.waitForAnswer()) {
			this.model.confirmRegistration();
		} else {
			Image alert = null;
			try {
				alert = Image.createImage("/alert.png");
			} catch (IOException e) {
			}
			ConfirmAlert exitAlert = new ConfirmAlert(
					"Saindo",
					"Ao sair do aplicativo você perderá seu registro, deseja sair assim mesmo?",
					"Sim", "Não", alert);
			DisplayableEntry exitEntry = new DisplayableEntry(exitAlert,
					0);
			exitEntry.deactivate(false);
			this.screenManager.navigateTo(exitEntry);

			if (exitAlert.waitForAnswer()) {
				this.model.deleteUserRecord();
				this.exitApp();
			} else {
				// Refusing to exit asks again by recursion, which pushes a new pair of prompt
				// entries each round.
				this.validateProfile();
			}
		}
	}

	/**
	 * On Sim, saves currentMessage as a draft and shows the messages menu; on Não, pops back to
	 * the editor below.
	 */
	public final void confirmSaveDraft() {
		Image alert = null;
		try {
			alert = Image.createImage("/alert.png");
		} catch (IOException e) {
		}
		ConfirmAlert saveAlert = new ConfirmAlert("Salvando",
				"Você tem certeza que deseja salvar essa mensagem nos rascunhos?", "Sim", "Não", alert);
		DisplayableEntry alertEntry = new DisplayableEntry(saveAlert, 0);
		alertEntry.deactivate(false);
		this.screenManager.navigateTo(alertEntry);

		if (saveAlert.waitForAnswer()) {
			this.model.saveMessage(this.currentMessage);
			this.showMessagesMenu();
		} else {
			this.screenManager.goBack();
		}
	}

	/**
	 * periodChoice and placeChoice must come from showSubscribe. Index 0 shows as 3 Meses and
	 * Boleto, any other index as 6 Meses and Casas Lotéricas, and the raw indexes are sent.
	 */
	public final void confirmSubscription() {
		String email = this.profile.getEmail();
		String period = (this.periodChoice.getSelectedIndex() == 0) ? "3 Meses"
				: "6 Meses";
		String local = (this.placeChoice.getSelectedIndex() == 0) ? "Boleto"
				: "Casas Lotéricas";
		ConfirmAlert cAlert = new ConfirmAlert("Confirmação",
				new StringBuffer().append("Por favor verifique se todos os dados abaixo estão corretos e pressione confirmar para finalizar.\n\nSeu e-mail:\n").append(email).append("\nPeríodo:\n").append(period).append("\nLocal:\n").append(local).toString(), "Confirmar", "Voltar", null);
		DisplayableEntry alertEntry = new DisplayableEntry(cAlert, 0);
		alertEntry.deactivate(false);
		this.screenManager.navigateTo(alertEntry);
		if (cAlert.waitForAnswer()) {
			// The prompt is popped before sendBoleto runs, so the subscription form is on top
			// during the send.
			this.screenManager.goBack();
			this.model.sendBoleto(this.periodChoice.getSelectedIndex(),
					this.placeChoice.getSelectedIndex());
		} else {
			this.screenManager.goBack();
		}
	}

	/**
	 * Returns the edited contact's e-mail, or an empty string when no contact is being edited.
	 */
	public final String getContactEmail() {
		String email = "";
		if (this.editingContact != null) {
			email = this.editingContact.getEmail();
		}
		return email;
	}

	/**
	 * Checks the fields in a fixed order and alerts on the first failure: name, nick, birth date,
	 * gender, phone, password, then the confirmation. E-mail and CEP are not checked.
	 */
	private boolean isRegistrationValid() {
		boolean valid;
		if (this.nameField.getString().equals("")) {
			this.showAlert("Atenção", "Você precisa digitar o seu nome para finalizar o registro.");
			valid = false;
		} else if (this.nickField.getString().equals("")) {
			this.showAlert("Atenção", "Você precisa digitar o seu Nick para finalizar o registro.");
			valid = false;
		} else if (!this.birthDateField.getString().equals("") && this.birthDateField.getString().length() >= 8) {
			if (!this.genderField.getString().equals("")
					&& (this.genderField.getString().toUpperCase().equals("M") || this.genderField.getString().toUpperCase().equals("F"))) {
				// At least 10 characters are required, for example area code plus an 8-digit
				// number.
				if (!this.phoneField.getString().equals("") && this.phoneField.getString().length() >= 10) {
					if (this.passwordField.getString().equals("")) {
						this.showAlert("Atenção", "Você precisa digitar a sua senha para finalizar o registro.");
						valid = false;
					} else if (!this.passwordConfirmField.getString().equals(this.passwordField.getString())) {
						this.showAlert("Atenção", "Suas senhas não correspondem. As duas senhas devem ser iguais.");
						valid = false;
					} else {
						valid = true;
					}
				} else {
					this.showAlert("Atenção",
							"Você precisa digitar o seu DDD + telefone para finalizar o registro.");
					valid = false;
				}
			} else {
				this.showAlert("Atenção", "Você precisa digitar M para masculino ou F para feminino.");
				valid = false;
			}
		} else {
			this.showAlert("Atenção",
					"Você precisa digitar a sua data de nascimento no formato DDMMAAAA para finalizar o registro.");
			valid = false;
		}
		return valid;
	}

	/**
	 * Runs only after validation. It copies the form into the cached profile, stores it locally,
	 * then registers it. referralField must have been built by showTerms. Gender is saved in upper
	 * case, and the birth date goes into the country slot, which createProfileForm reads back
	 * through getCountry.
	 */
	void createProfile() {
		if (this.isRegistrationValid()) {
			UserAccount account = this.getProfile();
			account.setName(this.nameField.getString());
			account.setNick(this.nickField.getString());
			account.setPhone(this.phoneField.getString());
			account.setCep(this.cepField.getString());
			account.setSex(this.genderField.getString().toUpperCase());
			account.setCountry(this.birthDateField.getString());
			account.setEmail(this.emailField.getString());
			account.setPassword(this.passwordField.getString());
			account.setReferral(this.referralField.getString());
			account.setTag("");
			UserAccount.store(account);
			this.model.register(account);
			// Country held the birth date until register sent it; now it takes the placeholder
			// of the Aplicações line, saved with the profile on the server's reply.
			account.setCountry("Novos lançamentos serão divulgados aqui, aguarde. Obrigado.");
		}
	}

	/**
	 * Nick is trimmed before its empty check but name is not, so a name made of spaces passes.
	 */
	private boolean isProfileUpdateValid() {
		boolean valid;
		if (this.nameField.getString().equals("")) {
			this.showAlert("Atenção",
					"Não é possível deixar o seu nome em branco, por favor digite o seu nome.");
			valid = false;
		} else if (this.nickField.getString().trim().equals("")) {
			this.showAlert("Atenção",
					"Não é possível deixar o seu nick em branco, por favor digite o seu nick.");
			valid = false;
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * Copies only name, nick, CEP and e-mail, stores the profile locally, then sends the update
	 * through the model.
	 */
	void saveProfileChanges() {
		if (this.isProfileUpdateValid()) {
			UserAccount account = this.getProfile();
			account.setName(this.nameField.getString());
			account.setNick(this.nickField.getString());
			account.setCep(this.cepField.getString());
			account.setEmail(this.emailField.getString());
			UserAccount.store(account);
			this.model.updateProfile(account);
		}
	}

	/**
	 * On Sim, shows the invite or messages menu according to invitePending, then ends the pending
	 * send. On Não, pops back to the code screen.
	 */
	void confirmCancelMessage() {
		Image alert = null;
		try {
			alert = Image.createImage("/alert.png");
		} catch (IOException e) {
		}
		ConfirmAlert cancelAlert = new ConfirmAlert("Confirmação",
				"Deseja cancelar o envio da mensagem?", "Sim", "Não", alert);
		DisplayableEntry alertEntry = new DisplayableEntry(cancelAlert, 0);
		alertEntry.deactivate(false);
		this.screenManager.navigateTo(alertEntry);

		if (cancelAlert.waitForAnswer()) {
			if (this.invitePending) {
				this.showInviteMenu();
			} else {
				this.showMessagesMenu();
			}
			// On cancel, an empty code is sent with true, whereas sendCode sends the typed code
			// with false. The menu is shown first, so the server's answer lands on top of it.
			this.model.finishSending("", true);
		} else {
			this.screenManager.goBack();
		}
	}

	/**
	 * An empty code only shows an alert and sends nothing.
	 */
	void sendCode() {
		if (this.codeInput.getText().equals("")) {
			this.showAlert("Código",
					"Você precisa digitar o código corretamente para finalizar o envio da sua mensagem.");
			return;
		}
		this.model.finishSending(this.codeInput.getText(), false);
	}

	/**
	 * Phone and password must both be non-empty; otherwise an alert is shown and nothing is sent.
	 */
	void recoverProfile() {
		if (this.phoneField.getString().equals("")) {
			this.showAlert("Atenção", "Você precisa digitar o seu telefone para recuperar o seu registro.");
			return;
		}
		if (this.passwordField.getString().equals("")) {
			this.showAlert("Atenção", "Você precisa digitar a sua senha para recuperar o seu registro.");
			return;
		}
		this.model.finishRecovery(this.phoneField.getString(), this.passwordField.getString());
	}

	// envia a mensagem do editor
	final void sendCurrentMessage() {
		// A message send leaves the invite flow, so restoreScreen and confirmCancelMessage return
		// to the messages menu again.
		this.invitePending = false;
		// currentMessage must be set by showComposer or setCurrentMessage before this runs.
		this.model.sendMessage(this.currentMessage);
	}

	// limpa os campos do perfil antes de montar o formulário de novo
	final void resetProfileForm() {
		// Unlike showStartScreen, this also clears passwordConfirmField. The profile and
		// referralField are kept.
		this.nameField = null;
		this.nickField = null;
		this.phoneField = null;
		this.emailField = null;
		this.cepField = null;
		this.genderField = null;
		this.birthDateField = null;
		this.passwordField = null;
		this.passwordConfirmField = null;
	}

	// descarta o formulário de contato
	final void discardContactForm() {
		// With editingContact cleared, getContactEmail returns an empty string.
		this.contactNameField = null;
		this.contactPhoneField = null;
		this.contactEmailField = null;
		this.editingContact = null;
	}

	// sai do Meu QuaseFree
	final void leaveSettings() {
		// Returns the stack to its root, as showStartScreen does for an active profile.
		this.screenManager.reset();
	}

	// Acesso ao estado do controlador para o CommandHandler

	static NavigationStack getScreenManager(ScreenController owner) {
		return owner.screenManager;
	}

	static SmsController getModel(ScreenController owner) {
		return owner.model;
	}

	static RecordEntry getCurrentMessage(ScreenController owner) {
		return owner.currentMessage;
	}

	static void setCurrentMessage(ScreenController owner, RecordEntry message) {
		owner.currentMessage = message;
	}

	static TextBox getMessageBox(ScreenController owner) {
		return owner.messageBox;
	}

	/**
	 * Stores whatever box is passed, null included; only null makes showMessageEditor rebuild.
	 */
	static void clearMessageBox(ScreenController owner, TextBox box) {
		owner.messageBox = box;
	}

	static TextField getRecipientField(ScreenController owner) {
		return owner.recipientField;
	}

	/**
	 * Stores the field passed, null included.
	 */
	static void clearRecipientField(ScreenController owner, TextField field) {
		owner.recipientField = field;
	}

	static RecordEntry getSelectedMessage(ScreenController owner) {
		return owner.selectedMessage;
	}

	static void setSelectedMessage(ScreenController owner, RecordEntry message) {
		owner.selectedMessage = message;
	}

	static ChatThread getSelectedConversation(ScreenController owner) {
		return owner.selectedConversation;
	}

	static void setSelectedConversation(ScreenController owner, ChatThread conversation) {
		owner.selectedConversation = conversation;
	}

	static void setEditingContact(ScreenController owner, Contact contact) {
		owner.editingContact = contact;
	}

	static void goBack(ScreenController owner) {
		owner.screenManager.goBack();
	}

	static void showAlert(ScreenController owner, String title, String text) {
		owner.showAlert(title, text);
	}

	/**
	 * Gives the handler access to the private showMessage.
	 */
	static void showMessage(ScreenController owner, RecordEntry message) {
		owner.showMessage(message);
	}

	static Command getBackCommand(ScreenController owner) {
		return owner.getBackCommand();
	}

	static Command getExitCommand(ScreenController owner) {
		return owner.getExitCommand();
	}

	/**
	 * Each command getter returns the instance last assigned by a screen builder, or null before
	 * that screen is first built. The handler can therefore match only the latest screen's
	 * command.
	 */
	static Command getConfirmCommand(ScreenController owner) {
		return owner.confirmCommand;
	}

	static Command getCreateCommand(ScreenController owner) {
		return owner.createCommand;
	}

	static Command getCancelCommand(ScreenController owner) {
		return owner.cancelCommand;
	}

	static Command getSendCommand(ScreenController owner) {
		return owner.sendCommand;
	}

	static Command getSaveCommand(ScreenController owner) {
		return owner.saveDraftCommand;
	}

	static Command getSelectCommand(ScreenController owner) {
		return owner.selectCommand;
	}

	static Command getInviteCommand(ScreenController owner) {
		return owner.inviteCommand;
	}

	static Command getUpdateCommand(ScreenController owner) {
		return owner.updateCommand;
	}

	static Command getYesCommand(ScreenController owner) {
		return owner.yesCommand;
	}

	static Command getNoCommand(ScreenController owner) {
		return owner.noCommand;
	}

	static Command getEditCommand(ScreenController owner) {
		return owner.editCommand;
	}

	static Command getDeleteCommand(ScreenController owner) {
		return owner.deleteCommand;
	}

	static Command getDeleteAllCommand(ScreenController owner) {
		return owner.deleteAllCommand;
	}

	static Command getAddCommand(ScreenController owner) {
		return owner.addContactCommand;
	}

	static Command getSyncCommand(ScreenController owner) {
		return owner.syncCommand;
	}
}
