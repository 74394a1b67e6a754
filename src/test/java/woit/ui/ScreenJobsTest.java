/*
 * Drives the MIDlet through whole user flows, one per test, against a local server that is started
 * once before all tests and stopped after them. Most tests begin with register, which wipes the
 * phone, walks the first-run screens, creates and validates a profile and ends on the main menu.
 * From there they pick menu rows by index and press commands by label, checking screen titles and
 * text fragments through Phone. The server instance and the phone-number counter are static and
 * shared, so profiles, drafts and the quota one test changes stay on the server for the tests that
 * follow.
 */
package woit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.QuaseFreeServer;
import unnamed.RecordEntry;

/**
 * The jobs of JOBS.md walked from the first screen with the keys a user presses, in MicroEmulator's
 * headless device, against the server replacement on 127.0.0.1:10015.
 */
public class ScreenJobsTest {
    /**
     * Indexed by the row of the message type in the Mensagem menu: 0 torpedo, 1 recado, 2 e-mail.
     * send uses the same index to wait for the composer's title.
     */
    static final String[] COMPOSERS = { "Novo Torpedo Web", "Novo Recado", "Novo E-mail" };
    /**
     * Created and started in startServer; withServerDown and setQuota act on this same instance
     * while tests run.
     */
    static QuaseFreeServer server;
    /**
     * Read and incremented by newPhone; it is never reset, so numbers keep rising across every
     * test in the run.
     */
    static int numbers;
    /**
     * Replaced whenever a test or helper boots again; every helper acts on whichever Phone it
     * holds at call time.
     */
    Phone p;

    /**
     * Runs once before any test, so every test shares one server and whatever state earlier tests
     * left on it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new QuaseFreeServer(QuaseFreeServer.PORT);
        server.start();
    }

    /**
     * Ends the MIDlet the last test left running before stopping the server it talks to.
     */
    @AfterClass
    public static void stopServer() throws Exception {
        Phone.shutdown();
        server.stop();
    }

    /** Runs the job with the server stopped, then starts it again with what it holds. */
    static void withServerDown(Runnable job) throws Exception {
        // The finally restarts the server even when the job fails an assertion, so later tests
        // never start with it stopped.
        server.stop();
        try {
            job.run();
        } finally {
            server.start();
        }
    }

    /**
     * Returns "4899100000" on the first call, then "4899100001", and so on, so each registration
     * gets a phone number not used earlier in the run.
     */
    static String newPhone() {
        return "4899" + (100000 + numbers++);
    }

    /** An empty phone, through the connection test (28, 29) to the welcome screen (19). */
    void welcome() throws Exception {
        // Wiping the stores is what makes the first-run screens appear instead of the main menu.
        p = Phone.boot(true);
        p.answer("QuaseFree", "Continuar", "Caro Usuário!");
        // The second Continuar screen carries the connection test's result; "SUCESSO" is expected
        // because the server is up.
        p.answer("QuaseFree", "Continuar", "SUCESSO");
        p.waitFor("QuaseFree", "Bem Vindo");
    }

    /** Welcome → Não → terms → referral code → the new-profile form (2). */
    void profileForm() throws Exception {
        welcome();
        // Não takes the path for a new profile; recover presses Sim here to reach the recovery
        // form instead.
        p.press("Não");
        p.answer("Termo de Utilização", "Aceito");
        p.answer("Indicação", "Avançar");
        p.waitFor("Novo Perfil");
    }

    void fill(String phone, String email) {
        // Label and value pairs; Phone.type fills the first field whose label starts with the
        // label. The password 1234 typed here is the one recover uses later. An empty email leaves
        // the E-mail field blank.
        String[] fields = { "Nome", "Ana", "Nick", "ana", "Data", "01021990", "Sexo", "f", "Telefone", phone, "Senha", "1234",
            "Redigite", "1234", "E-mail", email };
        // Stepping by two pairs fields[i] as the label with fields[i + 1] as its value.
        for (int i = 0; i < fields.length; i += 2) {
            p.type(fields[i], fields[i + 1]);
        }
    }

    /** Registers and validates a new profile, ending on the main menu. */
    void register(String phone, String email) throws Exception {
        profileForm();
        fill(phone, email);
        p.press("Criar");
        // Ok on the finalization screen leads to the validation question, whose Sim completes the
        // profile.
        p.answer("Finalização do Registro", "Ok", "validá-lo");
        p.answer("Validação do Perfil", "Sim");
        mainMenu();
    }

    /**
     * The phone must be registered already; the password matches the 1234 that fill types.
     */
    void recover(String phone) throws Exception {
        welcome();
        p.press("Sim");
        p.waitFor("Recuperando Perfil");
        p.type("Telefone", phone);
        p.type("Senha", "1234");
        p.press("Recuperar");
        p.answer("Validação do Perfil", "Sim");
        mainMenu();
    }

    void mainMenu() {
        // The main menu is recognised by its title plus two of its rows, since other screens share
        // the title.
        p.waitFor("QuaseFree", "Mensagem", "Ajuda");
    }

    /**
     * Waiting for the main menu first sets p.screen to it, which choose acts on. The rows used are
     * 0 Mensagem, 1 Conversas, 2 Recados, 3 Agenda, 4 invitations, 5 applications, 6 Meu QuaseFree
     * and 7 Ajuda.
     */
    void menu(int row) {
        mainMenu();
        p.choose(row, "Selecionar");
    }

    /** Meu QuaseFree's row. */
    void settings(int row) {
        // Rows used in Meu QuaseFree are 0 profile, 1 subscription, 2 statistics and 3 operator
        // status.
        menu(6);
        p.waitFor("Meu QuaseFree");
        p.choose(row, "Selecionar");
    }

    /** Mensagem → type's row → recipient → Ok → text → Enviar. */
    void send(int type, String to, String text) {
        menu(0);
        p.waitFor("Mensagem", "Rascunhos");
        p.choose(type, "Selecionar");
        p.waitFor(COMPOSERS[type]);
        // Only the e-mail composer labels its recipient field E-mail; the torpedo and recado
        // composers use Número.
        p.type(type == 2 ? "E-mail" : "Número", to);
        p.press("Ok");
        p.waitFor("Digite sua mensagem");
        // An empty label matches the text box directly, or the first field of a form since any
        // label starts with "".
        p.type("", text);
        // Stops right after Enviar, because what follows differs: a code screen for torpedos, a
        // Status or an alert for the others.
        p.press("Enviar");
    }

    /** Status Ok, back from the messages menu to the main menu. */
    void sent(String message) {
        p.answer("Status", "Ok", message);
        // Voltar on the messages menu, whose Rascunhos row shows it is back there, returns to the
        // main menu.
        p.answer("Mensagem", "Voltar", "Rascunhos");
        mainMenu();
    }

    void addContact(String name, String phone, String email) {
        menu(3);
        p.answer("Agenda", "Adicionar");
        p.waitFor("Novo Contato");
        p.type("Nome", name);
        p.type("Número", phone);
        p.type("E-mail", email);
        p.press("Adicionar");
        // Leaving the Agenda is only done once the list shows the new name, which proves the
        // contact was stored.
        p.answer("Agenda", "Voltar", name);
    }

    static void setQuota(int quota) throws Exception {
        // The quota is a private int of the server, set by reflection because the tests have no
        // other way to change it.
        Field f = QuaseFreeServer.class.getDeclaredField("quota");
        f.setAccessible(true);
        f.setInt(server, quota);
    }

    @Test
    public void startShowsFirstRunThenTheMainMenuOnceRegistered() throws Exception {
        // An empty e-mail is accepted at registration; the subscription test relies on that to see
        // the subscription refused.
        register(newPhone(), "");
        // Booting without a wipe keeps the stored profile, so the main menu comes up directly with
        // its eight rows.
        p = Phone.boot(false);
        mainMenu();
        assertEquals(8, ((Form) p.screen).size());
        p.press("Sair");
        // exited turns true once the device has dropped the MIDlet's context after Sair.
        p.waitUntil("o fim do aplicativo", p::exited);
    }

    @Test
    public void connectionTestLeadsToWelcomeAndRejectingTheTermsExits() throws Exception {
        welcome();
        p.press("Não");
        p.answer("Termo de Utilização", "Rejeito");
        p.waitUntil("o fim do aplicativo", p::exited);
    }

    @Test
    public void connectionTestWithTheServerDownFailsAndGoesBack() throws Exception {
        withServerDown(() -> {
            try {
                // Boot has to happen inside the job so the connection test runs while the server
                // is stopped. Runnable cannot throw checked exceptions, so boot's exception is
                // rethrown as an AssertionError.
                p = Phone.boot(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            p.answer("QuaseFree", "Continuar", "Caro Usuário!");
            p.answer("QuaseFree", "Voltar", "FALHA NA CONEXÃO");
            p.waitFor("QuaseFree", "Caro Usuário!");
        });
    }

    @Test
    public void newProfileFormAlertsOnEachInvalidField() throws Exception {
        profileForm();
        // Each row is a label, its value and the alert expected on the press before it is typed.
        // The third row expects DDMMAAAA while Data is still empty, and the fourth sees the same
        // alert for the seven-digit 0102199. The last press finds Redigite still empty while Senha
        // holds 1234, giving the mismatch alert.
        String[][] steps = { { "Nome", "Ana", "seu nome" }, { "Nick", "ana", "seu Nick" }, { "Data", "0102199", "DDMMAAAA" },
            { "Data", "01021990", "DDMMAAAA" }, { "Sexo", "X", "M para masculino" }, { "Sexo", "m", "M para masculino" },
            { "Telefone", "489912345", "DDD + telefone" }, { "Telefone", newPhone(), "DDD + telefone" },
            { "Senha", "1234", "sua senha" }, { "Redigite", "4321", "não correspondem" } };
        // Each step presses Criar with the form as filled so far, then fills the next field.
        for (String[] step : steps) {
            p.press("Criar");
            // Phone.alert skips the alert it saw last, so a repeated Atenção title still waits for
            // the new one.
            p.alert("Atenção", step[2]);
            p.type(step[0], step[1]);
        }
    }

    @Test
    public void leavingTheValidationDeletesTheProfileAndExits() throws Exception {
        profileForm();
        fill(newPhone(), "");
        p.press("Criar");
        p.answer("Finalização do Registro", "Ok");
        p.answer("Validação do Perfil", "Sair");
        p.answer("Saindo", "Sim");
        p.waitUntil("o fim do aplicativo", p::exited);
        // Booting again without a wipe shows the first-run screen, which proves that leaving the
        // validation kept no profile on the phone.
        p = Phone.boot(false);
        p.waitFor("QuaseFree", "Caro Usuário!");
    }

    @Test
    public void recoveringAProfileChecksFieldsAndRestoresIt() throws Exception {
        String phone = newPhone();
        register(phone, "ana@quase.example");
        // welcome wipes the phone, so the profile exists only on the server from here on.
        welcome();
        p.press("Sim");
        p.waitFor("Recuperando Perfil");
        p.press("Recuperar");
        p.alert("Atenção", "seu telefone");
        p.type("Telefone", phone);
        p.press("Recuperar");
        p.alert("Atenção", "sua senha");
        p.type("Senha", "9999");
        p.press("Recuperar");
        // A wrong password is refused by the server, and after Ok the app returns to the welcome
        // screen.
        p.answer("Erro", "Ok", "não conferem");
        p.waitFor("QuaseFree", "Bem Vindo");
        p = Phone.boot(false);
        recover(phone);
        settings(0);
        // The restored profile shows the name and e-mail given at registration, which only the
        // server could supply after the wipe.
        p.waitFor("Modificando Perfil", "Ana", "ana@quase.example");
    }

    @Test
    public void torpedoIsSentWithTheImageCode() throws Exception {
        register(newPhone(), "");
        send(0, "4833334444", "Oi torpedo");
        p.waitFor("Digite o código");
        // Ok with the code field still empty brings up the alert instead of sending.
        p.press("Ok");
        p.alert("Código", "digitar o código");
        // The expected code is read from the server's private lastCode field, the value the server
        // last issued.
        p.type("Código", (String) Phone.field(server, "lastCode"));
        p.press("Ok");
        sent("Torpedo enviado para 4833334444");
        menu(1);
        p.waitFor("Conversas", "4833334444");
    }

    @Test
    public void torpedoWithAWrongCodeFailsAndKeepsItsDraft() throws Exception {
        register(newPhone(), "");
        send(0, "4833334444", "Oi errado");
        p.waitFor("Digite o código");
        // Typing five zeros is expected to fail the server's check; the torpedo then stays as a
        // draft.
        p.type("Código", "00000");
        p.press("Ok");
        p.answer("Erro", "Ok", "Código incorreto");
        p.waitFor("Mensagem", "Rascunhos");
        // Row 3 of the messages menu is Rascunhos; drafts are listed with a [T] prefix for
        // torpedos.
        p.choose(3, "Selecionar");
        p.waitFor("Rascunhos", "[T] Oi errado");
    }

    @Test
    public void torpedoCancelledAtTheCode() throws Exception {
        register(newPhone(), "");
        send(0, "4833334444", "Oi cancelado");
        p.answer("Digite o código", "Cancelar");
        p.answer("Confirmação", "Sim", "cancelar o envio");
        p.answer("Erro", "Ok", "cancelado");
        p.waitFor("Mensagem", "Rascunhos");
    }

    @Test
    public void torpedoToAUserIsOfferedAsRecado() throws Exception {
        String phone = newPhone();
        register(phone, "");
        // The torpedo goes to the phone just registered, a known user, so the app offers it as a
        // recado.
        send(0, phone, "Oi");
        p.answer("Atenção", "Sim", "como recado?");
        sent("Recado enviado para " + phone);
    }

    @Test
    public void recadosAreCheckedStoredAndRead() throws Exception {
        String phone = newPhone();
        register(phone, "");
        send(1, phone, "Oi recado");
        sent("Recado enviado para " + phone);
        menu(2);
        p.answer("Recados", "Sim");
        p.answer("Status", "Ok", "Você recebeu 1 recado");
        p.answer("Conversas", "Selecionar", phone, ", 2]");
        p.waitFor(phone, "[R] Oi recado");
        // The conversation holds two entries for this recado; row 0 is chosen when its entry's
        // direction is 2, otherwise row 1. Reading the tag means the test does not rely on their
        // order; the chosen row must open with "De: " and the phone.
        int received = ((RecordEntry) p.tag(0)).getDirection() == 2 ? 0 : 1;
        p.choose(received, "Selecionar");
        p.answer("Mensagem", "Responder", "De: " + phone, "Oi recado");
        p.waitFor("Digite sua mensagem");
    }

    @Test
    public void recadoToANonUserIsForwardedToThePickedContactsEmail() throws Exception {
        register(newPhone(), "");
        addContact("Bia", "4877776666", "bia@quase.example");
        // The number is not a registered user, so the recado fails and the app explains why before
        // returning to the messages menu.
        send(1, "4811112222", "Oi sem contato");
        p.answer("Erro", "Ok", "Obrigado pela compreensão");
        p.answer("Erro", "Ok", "não enviada");
        p.waitFor("Mensagem", "Rascunhos");
        p.choose(1, "Selecionar");
        p.answer("Novo Recado", "Agenda");
        p.waitFor("Agenda", "Bia");
        p.choose(0, "Selecionar");
        // Picking Bia from the Agenda fills her number into the recado composer.
        p.answer("Novo Recado", "Ok", "4877776666");
        p.waitFor("Digite sua mensagem");
        p.type("", "Oi Bia");
        p.press("Enviar");
        // Since Bia's number is not a user either, the app offers to send to the contact's e-mail
        // instead.
        p.answer("Atenção", "Sim", "como e-mail?");
        p.waitFor("Status", "E-mail enviado para bia@quase.example");
    }

    @Test
    public void emailIsSentAndKeptInConversas() throws Exception {
        register(newPhone(), "");
        send(2, "ana@quase.example", "Oi e-mail");
        sent("E-mail enviado para ana@quase.example");
        menu(1);
        p.waitFor("Conversas", "ana@quase.example");
    }

    @Test
    public void draftsAreSavedResentAndRemoved() throws Exception {
        register(newPhone(), "");
        // Each pass saves one draft with Salvar, then leaves the editor, the composer and the
        // messages menu with Voltar.
        for (String text : new String[] { "Rascunho um", "Rascunho dois" }) {
            menu(0);
            p.waitFor("Mensagem", "Rascunhos");
            p.choose(0, "Selecionar");
            p.waitFor("Novo Torpedo Web");
            p.type("Número", "4833334444");
            p.press("Ok");
            p.waitFor("Digite sua mensagem");
            p.type("", text);
            p.press("Salvar");
            p.press("Voltar");
            p.answer("Novo Torpedo Web", "Voltar");
            p.answer("Mensagem", "Voltar", "Rascunhos");
        }
        menu(0);
        p.waitFor("Mensagem", "Rascunhos");
        p.choose(3, "Selecionar");
        p.waitFor("Rascunhos", "[T] Rascunho um", "[T] Rascunho dois");
        // Reenviar opens the composer again with the draft's number already filled in.
        p.choose(0, "Reenviar");
        p.answer("Novo Torpedo Web", "Voltar", "4833334444");
        p.waitFor("Rascunhos");
        // rowOf finds the draft by its text, so the test does not depend on the order drafts are
        // listed in.
        p.choose(p.rowOf("Rascunho um"), "Remover");
        p.answer("Confirmação", "Sim", "remover o rascunho");
        // The "!" fragment checks the removed draft is gone while the other is still listed.
        p.waitFor("Rascunhos", "!Rascunho um", "Rascunho dois");
        p.press("Remover Todas");
        p.answer("Confirmação", "Sim");
        p.waitFor("Rascunhos", "!Rascunho dois");
    }

    @Test
    public void sendingPastTheFreeQuotaOffersTheSubscription() throws Exception {
        register(newPhone(), "");
        // A quota of zero makes the next send exceed the free allowance, which triggers the
        // subscription offer.
        setQuota(0);
        try {
            send(2, "ana@quase.example", "Oi");
            p.answer("Atenção", "Sim", "Deseja assinar");
            p.answer("Assinar QuaseFree", "Voltar");
            p.answer("Meu QuaseFree", "Voltar");
            mainMenu();
        } finally {
            // Restored in finally because the server and its quota are shared with the tests that
            // follow.
            setQuota(10);
        }
    }

    @Test
    public void conversationsAreListedAndRemoved() throws Exception {
        register(newPhone(), "");
        send(2, "a@quase.example", "Oi a");
        sent("E-mail enviado");
        send(2, "b@quase.example", "Oi b");
        sent("E-mail enviado");
        menu(1);
        p.waitFor("Conversas", "a@quase.example", "b@quase.example");
        p.choose(p.rowOf("a@quase.example"), "Remover");
        p.answer("Confirmação", "Sim", "remover todas as mensagens de");
        // After one conversation is removed, Remover Todas is pressed only once the list shows the
        // other one alone.
        p.answer("Conversas", "Remover Todas", "!a@quase.example", "b@quase.example");
        p.answer("Confirmação", "Sim");
        p.waitFor("Conversas", "!b@quase.example");
    }

    @Test
    public void sentMessageIsReadForwardedAndRemoved() throws Exception {
        register(newPhone(), "");
        send(2, "ana@quase.example", "Oi lido");
        sent("E-mail enviado");
        menu(1);
        p.answer("Conversas", "Selecionar", "ana@quase.example");
        p.answer("ana@quase.example", "Selecionar", "[E] Oi lido");
        // Encaminhar opens an e-mail composer; Voltar returns to the message, still showing its
        // "Para: " line.
        p.answer("Mensagem", "Encaminhar", "Para: ana@quase.example", "Oi lido");
        p.answer("Novo E-mail", "Voltar");
        p.answer("Mensagem", "Voltar", "Para: ");
        p.answer("ana@quase.example", "Remover", "[E] Oi lido");
        p.answer("Confirmação", "Sim", "remover a mensagem de");
        p.waitFor("Conversas", "!ana@quase.example");
    }

    @Test
    public void agendaContactsAreAddedEditedAndRemoved() throws Exception {
        register(newPhone(), "");
        menu(3);
        p.answer("Agenda", "Adicionar");
        // The first Adicionar is left with Voltar to check that leaving the form adds nothing.
        p.answer("Novo Contato", "Voltar");
        p.answer("Agenda", "Adicionar");
        p.waitFor("Novo Contato");
        p.type("Nome", "Caio");
        p.press("Adicionar");
        // A name alone is refused; the alert asks for a name plus a phone or e-mail.
        p.alert("Atenção", "nome e telefone ou e-mail");
        p.type("Número", "4866667777");
        p.press("Adicionar");
        p.waitFor("Agenda", "Caio");
        p.choose(0, "Editar");
        p.waitFor("Editando Contato", "Caio");
        p.type("Nome", "Caio Lima");
        p.press("Salvar");
        p.waitFor("Agenda", "Caio Lima");
        p.choose(0, "Remover");
        p.answer("Confirmação", "Sim", "remover o contato");
        p.waitFor("Agenda", "!Caio");
    }

    @Test
    public void agendaSyncSendsContactsAndBringsTheServersOnes() throws Exception {
        String phone = newPhone();
        register(phone, "");
        addContact("Duda", "4866665555", "");
        menu(3);
        p.answer("Agenda", "Sincronizar", "Duda");
        p.answer("Status", "Ok", "1 contato(s) no servidor");
        p.waitFor("Agenda", "Duda");
        // recover wipes the phone, so the Agenda starts without Duda until Sincronizar brings it
        // back from the server.
        recover(phone);
        menu(3);
        p.answer("Agenda", "Sincronizar", "!Duda");
        p.answer("Status", "Ok", "1 contato(s) no servidor");
        p.waitFor("Agenda", "Duda");
    }

    @Test
    public void friendIsInvited() throws Exception {
        register(newPhone(), "");
        menu(4);
        p.waitFor("Convidando Amigo", "Convidar por torpedo");
        p.choose(0, "Selecionar");
        p.answer("Convidando Amigo", "Convidar", "Número do telefone");
        // Convidar with an empty number shows the invalid-recipient alert and keeps the form open.
        p.alert("Destinatário inválido", "digite um destinatário");
        p.type("Número", "4855554444");
        p.press("Convidar");
        p.answer("Status", "Ok", "Convite enviado para 4855554444");
        p.waitFor("Convidando Amigo", "Convidar por e-mail");
    }

    @Test
    public void afterAnInviteAMessageReturnsToTheMessagesMenu() throws Exception {
        register(newPhone(), "");
        menu(4);
        p.waitFor("Convidando Amigo", "Convidar por e-mail");
        p.choose(1, "Selecionar");
        p.waitFor("Convidando Amigo", "E-mail do destinatário");
        p.type("E-mail", "bia@quase.example");
        p.press("Convidar");
        p.answer("Status", "Ok", "Convite enviado");
        p.answer("Convidando Amigo", "Voltar", "Convidar por e-mail");
        // After the invitation, a new torpedo must still return to the messages menu once it is
        // cancelled.
        send(0, "4833334444", "Oi");
        p.answer("Digite o código", "Cancelar");
        p.answer("Confirmação", "Sim");
        p.answer("Erro", "Ok", "cancelado");
        p.waitFor("Mensagem", "Rascunhos");
    }

    @Test
    public void publicityFillsTheApplicationsLineAndTheTicker() throws Exception {
        register(newPhone(), "");
        menu(5);
        p.answer("Aplicações Orvex", "Voltar", "Novos lançamentos");
        send(2, "ana@quase.example", "Um");
        sent("E-mail enviado");
        // No ticker appears after the first e-mail; it is checked again after the second.
        assertNull(p.screen.getTicker());
        send(2, "ana@quase.example", "Dois");
        sent("E-mail enviado");
        assertTrue(p.screen.getTicker().getString().contains("usuário(s)"));
        menu(5);
        p.waitFor("Aplicações Orvex", "QuaseFree ativo", "Assinatura gratuita");
    }

    @Test
    public void profileIsEdited() throws Exception {
        register(newPhone(), "");
        settings(0);
        p.waitFor("Modificando Perfil", "Ana");
        // Blanking the name makes Atualizar refuse it with an alert before anything is sent.
        p.type("Nome", "");
        p.press("Atualizar");
        p.alert("Atenção", "seu nome em branco");
        p.type("Nome", "Ana Maria");
        p.press("Atualizar");
        p.answer("Status", "Ok", "Perfil de Ana Maria atualizado");
        p.waitFor("Modificando Perfil", "Ana Maria");
    }

    @Test
    public void subscriptionNeedsAnEmailThenIsConfirmed() throws Exception {
        register(newPhone(), "");
        settings(1);
        p.waitFor("Assinar QuaseFree", "e-mail válido");
        // The profile was registered without an e-mail, so the subscription screen offers no
        // Continuar.
        assertFalse(p.has("Continuar"));
        p.press("Voltar");
        p.waitFor("Meu QuaseFree");
        p.choose(0, "Selecionar");
        p.waitFor("Modificando Perfil");
        p.type("E-mail", "ana@quase.example");
        p.press("Atualizar");
        p.answer("Status", "Ok", "atualizado");
        p.answer("Modificando Perfil", "Voltar");
        p.waitFor("Meu QuaseFree");
        p.choose(1, "Selecionar");
        p.answer("Assinar QuaseFree", "Continuar", "Período da licença:");
        // The confirmation lists the e-mail, the license period and the payment method before
        // Confirmar.
        p.answer("Confirmação", "Confirmar", "ana@quase.example", "3 Meses", "Boleto");
        p.waitFor("Status", "boleto enviado para ana@quase.example");
    }

    @Test
    public void statisticsShowTheServersCounters() throws Exception {
        register(newPhone(), "");
        send(2, "ana@quase.example", "Oi");
        sent("E-mail enviado");
        settings(2);
        // One e-mail sent shows E-mails 1 with the other counts at 0 and 9 free sends remaining.
        p.waitFor("Estatísticas", "Última atualização", "E-mails:\n 1", "Torpedos:\n 0", "Recados:\n 0",
            "Grátis restantes:\n 9");
    }

    @Test
    public void operatorStatusIsListed() throws Exception {
        register(newPhone(), "");
        settings(3);
        p.answer("Status das Operadoras", "Voltar", "Última atualização");
        p.answer("Meu QuaseFree", "Voltar");
        mainMenu();
    }

    @Test
    public void helpIsShown() throws Exception {
        register(newPhone(), "");
        menu(7);
        // The help text holds the product's web address, and Voltar leads back to the main menu.
        p.answer("Ajuda", "Voltar", "http://www.orvex.example/quasefree");
        mainMenu();
    }

    @Test
    public void aServerJobWithTheServerStoppedShowsTheErrorAndGoesBack() throws Exception {
        register(newPhone(), "");
        // With the server stopped, both the Agenda sync and the recado check end on an Erro screen
        // whose Ok returns to where the user was.
        withServerDown(() -> {
            menu(3);
            p.answer("Agenda", "Sincronizar");
            p.answer("Erro", "Ok");
            p.answer("Agenda", "Voltar");
            menu(2);
            p.answer("Recados", "Sim");
            p.answer("Erro", "Ok");
        });
        // the failed check leaves the next send its own status
        send(2, "ana@quase.example", "Oi de volta");
        sent("E-mail enviado");
    }
}
