/*
 * QuaseFreeServer — a STAND-IN for the real QuaseFree server, which cannot be had here
 * (sms.example is not reachable and no package provides it). It answers the app as that server
 * would, computing every answer from the commands it receives and what it has stored (in memory,
 * for the life of the process). It reads and writes the commands with the app's own classes
 * (CommandRegistry, the ProtocolNode subclasses, PacketWriter, InputReader), filling the nodes
 * that have no setters through their elements map. Nothing of it goes into the MIDlet jar.
 *
 * Start (foreground, prints every command received and answered):
 *   mvn -B -q test-compile exec:java -Dexec.mainClass=unnamed.QuaseFreeServer -Dexec.classpathScope=test
 * It listens on 127.0.0.1:10015; the app reaches it with -Dquasefree.server=127.0.0.1.
 * Tests start it in-process: new QuaseFreeServer(QuaseFreeServer.PORT).start() ... stop().
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.imageio.ImageIO;

public final class QuaseFreeServer {
    /** The port Endpoint always uses. */
    public static final int PORT = 10015;
    /** Where finishRegistration's sms: address sends the activation code. */
    static final String SMS_NUMBER = "55015";

    static {
        ProtocolNode[] nodes = { new ActionPeriodMessage(), new UserProfileMessage(), new MessageOptions(),
            new InviteMessage(), new SystemProperties(), new SettingsStore(), new RegistryInfo(),
            new PublicityRecord(), new RegistryRecord(), new MessageInfo(), new CancelAndCodeMessage(),
            new SendMessage(), new ContactRecord(), new ActionBlock(), new StatusMessage(),
            new ActionMessage(), new ContactInfo(), new VCardMessage() };
        for (ProtocolNode node : nodes)
            CommandRegistry.register(node);
    }

    static final class User {
        long id;
        String name, nick, phone, cep, sex, birthday, email, password, bonus;
        /** Subscription asked for (boleto issued); never paid here. */
        String plan;
        boolean active;
        int torpedos, recados, emails, textsAsked;
        final Map<Integer, String[]> contacts = new LinkedHashMap<>();

        int sent() { return torpedos + recados + emails; }
    }

    static final class Recado {
        final int id;
        final User from, to;
        final String text;
        final long date = System.currentTimeMillis();
        boolean fetched, opened, noticed;

        Recado(int id, User from, User to, String text) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    /** Free messages per user; past them a send gets the subscription offer. */
    int quota = 10;
    /** The last code drawn into a code image (it is also printed), for whoever has to type it. */
    volatile String lastCode;

    private final int port;
    private ServerSocket listener;
    private Thread acceptor;
    private final List<Socket> sockets = new ArrayList<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final List<Recado> recados = new ArrayList<>();
    /** Delivery channels: operator, state; torpedos counted per channel. */
    private final String[][] operators = { { "Claro", "normal" }, { "Vivo", "normal" }, { "TIM", "lento" }, { "Oi", "normal" } };
    private final int[] channelLoad = new int[operators.length];
    /** Banner campaigns: slogan and colour; campaign k is shown by banner ids k+1, k+1+n, ... */
    private final String[] campaigns = { "Torpedos pela web", "Recados grátis", "Assine o QuaseFree" };
    private final Color[] colours = { new Color(0x1E5AA8), new Color(0x2E8B57), new Color(0xB8860B) };
    private final Random random = new Random();
    private long nextUser = 1001;
    private int nextMessage = 1, nextContact = 1, nextText = 1;

    public QuaseFreeServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        QuaseFreeServer server = new QuaseFreeServer(PORT);
        server.start();
        log("Servidor QuaseFree (substituto) escutando em 127.0.0.1:" + PORT);
        server.acceptor.join();
    }

    public synchronized void start() throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress("127.0.0.1", port));
        acceptor = new Thread(this::accept, "quasefree-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() throws IOException, InterruptedException {
        listener.close();
        acceptor.join(); // the port is free only once accept has returned
        synchronized (sockets) {
            for (Socket s : sockets)
                s.close();
        }
    }

    private void accept() {
        try {
            for (;;) {
                Socket socket = listener.accept();
                synchronized (sockets) {
                    sockets.add(socket);
                }
                Thread link = new Thread(new Link(socket), "quasefree-link");
                link.setDaemon(true);
                link.start();
            }
        } catch (IOException stopped) {
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
    }

    /** One connected app: the framing, the user it speaks for and a send waiting for an answer. */
    private final class Link implements Runnable {
        private final Socket socket;
        private User user;
        private SendMessage pending;
        /** What pending waits for: 1 recado offer (torpedo to a user), 2 e-mail offer, 3 the code. */
        private int waiting;
        private String code;
        private boolean caseSensitive;

        Link(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                OutputStream out = s.getOutputStream();
                for (int b; (b = in.read()) != -1 && b != 0x80; out.flush()) {
                    if (b == 43) { // hello
                        in.readFully(new byte[6]);
                    } else if (b == 38) { // exchange request: the caller's id, the client's time
                        long id = in.readLong();
                        in.readLong();
                        synchronized (QuaseFreeServer.this) {
                            user = users.get(id);
                        }
                        log("<- troca de informação, id " + id + (user == null ? " (sem perfil)" : " (" + user.phone + ")"));
                        out.write(new byte[] { 40, 1 });
                    } else if (b == 48) { // echo request; the byte after it is skipped
                        in.read();
                        log("<- eco");
                        out.write(50);
                    } else if (b == 144) { // -112: the app could not read the last answer
                        log("<- erro na troca de informação (-112)");
                    } else if (b == 64) { // information message
                        out.write(answer(CommandRegistry.readAll(new InputReader(in))));
                    } else {
                        log("<- byte inesperado " + b);
                        out.write(-112);
                        break;
                    }
                }
            } catch (Exception e) {
                log("conexão interrompida: " + e);
            }
            synchronized (sockets) {
                sockets.remove(socket);
            }
            log("conexão encerrada");
        }

        private byte[] answer(ProtocolNode[] commands) {
            List<ProtocolNode> replies = new ArrayList<>();
            synchronized (QuaseFreeServer.this) {
                for (ProtocolNode command : commands) {
                    log("<- " + describe(command));
                    handle(command, replies);
                }
            }
            for (ProtocolNode reply : replies)
                log("-> " + describe(reply));
            PacketWriter writer = new PacketWriter();
            writer.writeByte((byte) 64);
            CommandRegistry.writeAll(Collections.enumeration(replies), writer);
            return writer.toBytes();
        }

        private void handle(ProtocolNode c, List<ProtocolNode> r) {
            if (c instanceof UserProfileMessage) {
                register(c, r);
            } else if (c instanceof SettingsStore) {
                recover(c, r);
            } else if (c instanceof InviteMessage) {
                invite(c, r);
            } else if (c instanceof SystemProperties) {
                // goes with a registration or a recovery; nothing to answer on its own
            } else if (c instanceof ActionPeriodMessage && num(c, 1) == 6) {
                StringBuilder list = new StringBuilder();
                for (int i = 0; i < operators.length; i++)
                    list.append(i > 0 ? "|" : "").append(operators[i][0]).append(':').append(operators[i][1])
                        .append(", ").append(channelLoad[i]).append(" torpedo(s)");
                r.add(node(new ActionBlock(), 1, 0, 2, list.toString()));
            } else if (c instanceof SendMessage) {
                send((SendMessage) c, r);
            } else if (user == null) {
                r.add(status(false, "Perfil não encontrado no servidor QuaseFree.", -1));
            } else if (c instanceof ContactInfo) {
                user.name = str(c, 1);
                user.nick = str(c, 2);
                user.cep = str(c, 4);
                user.email = str(c, 6);
                r.add(status(true, "Perfil de " + user.name + " atualizado.", -1));
            } else if (c instanceof ActionMessage) {
                offerAnswer(c, r);
            } else if (c instanceof CancelAndCodeMessage) {
                codeAnswer(c, r);
            } else if (c instanceof MessageInfo) {
                open(num(c, 4), r);
            } else if (c instanceof ActionPeriodMessage) {
                int action = num(c, 1);
                if (action == 8) {
                    user.active = true;
                    r.add(node(new RegistryRecord(), 1, user.id, 2, "Perfil validado. Bem-vindo ao QuaseFree, " + user.name + "!", 6, true));
                } else if (action == 4) {
                    checkRecados(r);
                } else if (action == 10) {
                    syncAgenda(c, r);
                } else if (action == 1) {
                    subscribe(c, r);
                }
            }
        }

        private void register(ProtocolNode c, List<ProtocolNode> r) {
            String phone = digits(str(c, 5));
            User old = byPhone(phone, false);
            if (old != null && old.active) {
                r.add(status(false, "O telefone " + phone + " já possui um perfil no QuaseFree. Recupere o seu perfil.", -1));
                return;
            }
            if (old != null) // a registration never validated is replaced
                users.remove(old.id);
            User u = new User();
            u.id = nextUser++;
            u.phone = phone;
            u.name = str(c, 2);
            u.nick = str(c, 3);
            u.cep = str(c, 6);
            u.sex = str(c, 7);
            u.birthday = str(c, 8);
            u.email = str(c, 9);
            u.password = str(c, 10);
            u.bonus = str(c, 11);
            users.put(u.id, u);
            user = u;
            String activation = randomCode(4, false);
            r.add(node(new RegistryRecord(), 1, u.id, 2, "Olá " + u.name + ", seu perfil foi criado. Para validá-lo envie o código "
                + activation + " por SMS para " + SMS_NUMBER + ".", 4, "sms:" + SMS_NUMBER + "?body=QF%20" + activation, 6, false));
        }

        private void recover(ProtocolNode c, List<ProtocolNode> r) {
            String phone = digits(str(c, 1)), password = str(c, 2);
            for (User u : users.values()) {
                if (u.phone.equals(phone) && password != null && password.equals(u.password)) {
                    user = u;
                    r.add(node(new RegistryInfo(), 1, u.id, 2, u.name, 4, u.nick, 6, u.cep, 8, u.email));
                    return;
                }
            }
            r.add(status(false, "Telefone ou senha não conferem.", -1));
        }

        private void invite(ProtocolNode c, List<ProtocolNode> r) {
            String to = str(c, 4);
            boolean ok = to != null && to.trim().length() > 0 && (num(c, 1) != 3 || to.indexOf('@') > 0);
            r.add(status(ok, ok ? "Convite enviado para " + to + "." : "Destino inválido para o convite.", -1));
        }

        private void send(SendMessage m, List<ProtocolNode> r) {
            ProtocolNode[] subs = m.getSubcommands();
            for (int i = 0; subs != null && i < subs.length; i++)
                if (subs[i] instanceof PublicityRecord)
                    publicity(subs[i], r);
            pending = null;
            waiting = 0;
            String to = str(m, 2);
            int type = num(m, 1);
            if (user == null || !user.active) {
                r.add(status(false, "Seu perfil não está ativo no QuaseFree.", -1));
            } else if (user.sent() >= quota) {
                r.add(node(new ActionMessage(), 1, 8, 2, "Você já usou suas " + quota + " mensagens grátis. Deseja assinar o QuaseFree?"));
            } else if (type == 3) {
                email(to, r);
            } else if (type == 2 && byPhone(digits(to), true) != null) {
                recado(byPhone(digits(to), true), str(m, 4), r);
            } else {
                pending = m;
                if (type == 2) {
                    waiting = 2;
                    r.add(node(new ActionMessage(), 1, 2, 2, "O número " + to + " não usa o QuaseFree."));
                } else if (byPhone(digits(to), true) != null) {
                    waiting = 1;
                    r.add(node(new ActionMessage(), 1, 1, 2, "O número " + to + " é de um usuário do QuaseFree."));
                } else {
                    askCode(r);
                }
            }
        }

        private void offerAnswer(ProtocolNode c, List<ProtocolNode> r) {
            SendMessage m = pending;
            int offer = waiting;
            pending = null;
            waiting = 0;
            boolean yes = num(c, 1) == 4;
            if (m == null || offer == 3) {
                r.add(status(false, "Nenhum envio aguardando resposta.", -1));
            } else if (offer == 1 && yes) {
                recado(byPhone(digits(str(m, 2)), true), str(m, 4), r);
            } else if (offer == 1) {
                pending = m;
                askCode(r);
            } else if (yes) {
                email(str(c, 4), r);
            } else {
                r.add(status(false, "Mensagem para " + str(m, 2) + " não enviada.", -1));
            }
        }

        private void askCode(List<ProtocolNode> r) {
            waiting = 3;
            caseSensitive = random.nextBoolean();
            code = randomCode(5, caseSensitive);
            lastCode = code;
            log("   código da imagem: " + code);
            r.add(node(new MessageOptions(), 1, codeImage(code), 2, caseSensitive, 4, "Digite o código da imagem"
                + (caseSensitive ? " (maiúsculas e minúsculas são diferentes):" : ":")));
        }

        private void codeAnswer(ProtocolNode c, List<ProtocolNode> r) {
            SendMessage m = waiting == 3 ? pending : null;
            pending = null;
            waiting = 0;
            String typed = str(c, 2);
            if (m == null) {
                r.add(status(false, "Nenhum torpedo aguardando código.", -1));
            } else if (flag(c, 1)) {
                r.add(status(false, "Envio do torpedo cancelado.", -1));
            } else if (typed == null || !(caseSensitive ? typed.equals(code) : typed.equalsIgnoreCase(code))) {
                r.add(status(false, "Código incorreto: o torpedo não foi enviado.", -1));
            } else {
                String to = digits(str(m, 2));
                user.torpedos++;
                channelLoad[to.isEmpty() ? 0 : (to.charAt(to.length() - 1) - '0') % operators.length]++;
                sent(nextMessage++, "Torpedo enviado para " + str(m, 2) + ".", r);
            }
        }

        private void recado(User to, String text, List<ProtocolNode> r) {
            Recado x = new Recado(nextMessage++, user, to, text);
            recados.add(x);
            user.recados++;
            sent(x.id, "Recado enviado para " + to.phone + ".", r);
        }

        private void email(String to, List<ProtocolNode> r) {
            if (to == null || to.indexOf('@') < 1) {
                r.add(status(false, "Endereço de e-mail inválido: " + to, -1));
                return;
            }
            user.emails++;
            sent(nextMessage++, "E-mail enviado para " + to + ".", r);
        }

        /** The caller's counts, which the app merges into Estatísticas, then the status. */
        private void sent(int id, String message, List<ProtocolNode> r) {
            r.add(node(new ActionBlock(), 1, 1, 2, "Torpedos:" + user.torpedos + "|Recados:" + user.recados
                + "|E-mails:" + user.emails + "|Grátis restantes:" + Math.max(0, quota - user.sent())));
            r.add(status(true, message, id));
        }

        private void open(int id, List<ProtocolNode> r) {
            for (Recado x : recados) {
                if (x.id == id && x.to == user) {
                    x.opened = true;
                    r.add(node(new MessageInfo(), 1, 2, 4, id, 10, x.text.getBytes(StandardCharsets.UTF_8).length));
                    return;
                }
            }
            r.add(status(false, "Recado " + id + " não encontrado.", -1));
        }

        /** Waiting recados, and read notices for the caller's recados opened since, in one batch. */
        private void checkRecados(List<ProtocolNode> r) {
            ActionPeriodMessage batch = node(new ActionPeriodMessage(), 1, 4);
            int count = 0;
            for (Recado x : recados) {
                if (x.to == user && !x.fetched) {
                    x.fetched = true;
                    count++;
                    batch.addSubcommand(node(new MessageInfo(), 1, 1, 4, x.id, 2, x.text, 6, x.date, 8, x.from.phone,
                        10, x.text.getBytes(StandardCharsets.UTF_8).length));
                }
                if (x.from == user && x.opened && !x.noticed) {
                    x.noticed = true;
                    batch.addSubcommand(node(new MessageInfo(), 1, 6, 4, x.id, 2, String.valueOf(x.id)));
                }
            }
            if (batch.getSubcommands() != null)
                r.add(batch);
            r.add(count > 0 ? status(true, "Você recebeu " + count + " recado(s) novo(s).", -1)
                : status(false, "Nenhum recado novo.", -1));
        }

        private void syncAgenda(ProtocolNode c, List<ProtocolNode> r) {
            ActionPeriodMessage batch = node(new ActionPeriodMessage(), 1, 10);
            Set<Integer> mentioned = new HashSet<>();
            ProtocolNode[] subs = c.getSubcommands();
            for (int i = 0; subs != null && i < subs.length; i++) {
                ContactRecord k = (ContactRecord) subs[i];
                int id = k.getIdContact();
                String[] fields = { k.getName(), k.getPhone(), k.getEmail() };
                if (k.isActionOne()) {
                    id = nextContact++;
                    user.contacts.put(id, fields);
                    batch.addSubcommand(node(new ContactRecord(), 1, 4, 10, k.getIndexContact(), 2, id));
                } else if (k.isActionFour()) {
                    user.contacts.put(id, fields);
                    batch.addSubcommand(node(new ContactRecord(), 1, 8, 2, id));
                } else if (k.isActionTwo()) {
                    user.contacts.remove(id);
                    batch.addSubcommand(node(new ContactRecord(), 1, 2, 2, id));
                }
                mentioned.add(id);
            }
            for (Map.Entry<Integer, String[]> e : user.contacts.entrySet()) {
                String[] f = e.getValue();
                if (!mentioned.contains(e.getKey()))
                    batch.addSubcommand(node(new ContactRecord(), 1, 1, 2, e.getKey(), 4, f[0], 6, f[1], 8, f[2]));
            }
            if (batch.getSubcommands() != null)
                r.add(batch);
            r.add(status(true, "Agenda sincronizada: " + user.contacts.size() + " contato(s) no servidor.", -1));
        }

        /** Billing: the boleto is issued to the profile's e-mail; no payment ever arrives here. */
        private void subscribe(ProtocolNode c, List<ProtocolNode> r) {
            String period = num(c, 2) == 27 ? "3 meses" : "6 meses";
            String place = num(c, 4) == 30 ? "boleto bancário" : "casa lotérica";
            if (user.email == null || user.email.trim().length() == 0) {
                r.add(status(false, "Cadastre um e-mail em Meu Perfil para receber o boleto.", -1));
                return;
            }
            user.plan = period + ", " + place;
            r.add(status(true, "Assinatura de " + period + " (pagamento em " + place + "): boleto enviado para " + user.email + ".", -1));
        }

        /** A banner newer than the app's, and a text when asked: type 1 the Aplicações line first, then ticker lines. */
        private void publicity(ProtocolNode p, List<ProtocolNode> r) {
            PublicityRecord out = new PublicityRecord();
            if (p.elements.get(Byte.valueOf((byte) 2)) != null)
                set(out, 6, banner(Math.max(num(p, 2), 0) + 1));
            if (flag(p, 4)) {
                boolean line = user != null && user.textsAsked++ % 2 == 0;
                String text;
                if (line) {
                    text = "QuaseFree:" + (user.active ? "ativo" : "aguardando validação") + "|Assinatura:"
                        + (user.plan == null ? "gratuita" : "aguardando pagamento") + "|Mensagens grátis:" + Math.max(0, quota - user.sent());
                } else {
                    int waitingRecados = 0;
                    for (Recado x : recados)
                        if (x.to == user && !x.fetched)
                            waitingRecados++;
                    text = waitingRecados > 0 ? "Você tem " + waitingRecados + " recado(s) esperando: use Receber Recados."
                        : "QuaseFree: " + users.size() + " usuário(s) trocando recados grátis. Convide seus amigos!";
                }
                set(out, 8, bytes(dos -> {
                    dos.writeInt(nextText++);
                    dos.writeByte(line ? 1 : 2);
                    dos.writeUTF(text);
                }));
            }
            if (out.elements.size() > 0)
                r.add(out);
        }

        private User byPhone(String phone, boolean activeOnly) {
            for (User u : users.values())
                if (u.phone.equals(phone) && (u.active || !activeOnly))
                    return u;
            return null;
        }
    }

    // ---- banners and code images ----

    /** Banner bytes as Banner.parse reads them: id, state, length, PNG. */
    byte[] banner(int id) {
        int campaign = (id - 1) % campaigns.length;
        byte[] png = png(160, 80, colours[campaign], Color.WHITE, "QuaseFree", campaigns[campaign], false);
        return bytes(dos -> {
            dos.writeInt(id);
            dos.writeShort(0);
            dos.writeInt(png.length);
            dos.write(png);
        });
    }

    byte[] codeImage(String code) {
        return png(110, 34, Color.WHITE, new Color(0x202060), null, code, true);
    }

    private byte[] png(int w, int h, Color back, Color fore, String title, String text, boolean noise) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(back);
        g.fillRect(0, 0, w, h);
        g.setColor(fore);
        if (title != null) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
            g.drawString(title, (w - g.getFontMetrics().stringWidth(title)) / 2, 32);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
            g.drawString(text, (w - g.getFontMetrics().stringWidth(text)) / 2, 60);
        } else {
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 22));
            for (int i = 0; i < text.length(); i++) // each character a little off the line
                g.drawString(text.substring(i, i + 1), 8 + i * 20, 24 + random.nextInt(6));
        }
        for (int i = 0; noise && i < 5; i++)
            g.drawLine(random.nextInt(w), random.nextInt(h), random.nextInt(w), random.nextInt(h));
        g.dispose();
        return bytes(out -> ImageIO.write(image, "png", out));
    }

    private String randomCode(int length, boolean mixedCase) {
        String letters = mixedCase ? "ABCDEFGHJKMNPQRSTUVWXYZabdefghjkmnqrt23456789" : "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        while (s.length() < length)
            s.append(letters.charAt(random.nextInt(letters.length())));
        return s.toString();
    }

    // ---- reading and filling the nodes' elements ----

    interface Writing {
        void to(DataOutputStream out) throws IOException;
    }

    static byte[] bytes(Writing writing) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writing.to(new DataOutputStream(out));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    static String str(ProtocolNode n, int id) {
        Object a = n.elements.get(Byte.valueOf((byte) id));
        return a instanceof StringField ? ((StringField) a).getValue() : null;
    }

    /** An action byte or an int field; -1 when absent. */
    static int num(ProtocolNode n, int id) {
        Object a = n.elements.get(Byte.valueOf((byte) id));
        return a instanceof ActionAttribute ? ((ActionAttribute) a).getValue() : a instanceof IntField ? ((IntField) a).getValue() : -1;
    }

    static boolean flag(ProtocolNode n, int id) {
        Object a = n.elements.get(Byte.valueOf((byte) id));
        return a instanceof FlaggedAttribute && ((FlaggedAttribute) a).isFlag();
    }

    static StatusMessage status(boolean ok, String message, int id) {
        StatusMessage s = node(new StatusMessage(), 1, ok, 2, message);
        return id < 0 ? s : node(s, 4, id);
    }

    /** Fills a node from (id, value) pairs. */
    static <T extends ProtocolNode> T node(T n, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2)
            set(n, (Integer) pairs[i], pairs[i + 1]);
        return n;
    }

    /** Puts a value into a node's elements on a copy of the node's own prototype for that id. */
    static void set(ProtocolNode n, int id, Object v) {
        Attribute a = n.getElement((byte) id);
        if (a instanceof StringField)
            ((StringField) a).setValue((String) v);
        else if (a instanceof ActionAttribute)
            ((ActionAttribute) a).setValue(((Number) v).byteValue());
        else if (a instanceof IntField)
            ((IntField) a).setValue(((Number) v).intValue());
        else if (a instanceof ShortValueElement)
            ((ShortValueElement) a).setValue(((Number) v).shortValue());
        else if (a instanceof FlaggedAttribute)
            ((FlaggedAttribute) a).setFlag((Boolean) v);
        else if (a instanceof LongValue) // no setter: it reads its 8 bytes
            a.read(new InputReader(new ByteArrayInputStream(ByteBuffer.allocate(8).putLong(((Number) v).longValue()).array())));
        else {
            ((BytesField) a).setBytes((byte[]) v);
            a.setType((byte) (id | 0x80)); // high bit: DeflateUtil carries it compressed
        }
        n.elements.put(Byte.valueOf((byte) id), a);
    }

    /** Class name, element values and subcommands, for the console. */
    static String describe(ProtocolNode n) {
        StringBuilder s = new StringBuilder(n.getClass().getSimpleName()).append(" {");
        for (Object o : n.elements.values()) {
            Attribute a = (Attribute) o;
            if (a.getType() == 0)
                continue;
            Object v = a instanceof StringField ? "\"" + ((StringField) a).getValue() + "\""
                : a instanceof ActionAttribute ? ((ActionAttribute) a).getValue()
                : a instanceof IntField ? ((IntField) a).getValue()
                : a instanceof LongValue ? ((LongValue) a).getValue()
                : a instanceof ShortValueElement ? ((ShortValueElement) a).getValue()
                : a instanceof FlaggedAttribute ? ((FlaggedAttribute) a).isFlag()
                : ((BytesField) a).getBytes() == null ? null : ((BytesField) a).getBytes().length + " bytes";
            s.append(' ').append(a.getName()).append('=').append(v);
        }
        ProtocolNode[] subs = n.getSubcommands();
        for (int i = 0; subs != null && i < subs.length; i++)
            s.append(' ').append(describe(subs[i]));
        return s.append(" }").toString();
    }
}
