/*
 * Client side of a byte-coded session. send and checkAlive open the streams on demand, queue bytes
 * in the inherited buffer and flush them, while connect starts a thread that runs run, reading one
 * type byte at a time and answering or waking waiters. The threads meet on lock: checkAlive waits
 * on it, and the reader notifies it on echo confirmation, exchange confirmation or exit, as does
 * close. state goes to 1 on open, to 2 on a confirmed exchange, and back to 0 on close or loop
 * end.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

public final class ServerConnection extends ServerConnectionBase {
    private boolean listening;
    private boolean helloSent;
    /**
     * Set by the reader when an echo confirmation arrives; checkAlive resets it before each
     * request.
     */
    private boolean echoReceived;
    private Object lock;

    public ServerConnection(ConnectionClient client) {
        super(client);
        lock = new Object();
    }

    private boolean connect() throws ErrorMessageException {
        Storage storage = null;
        try {
            if(!isOpen()) {
                storage   = client.getStorage();
                this.input   = storage.openInput();
                this.output  = storage.openOutput();
                this.state = 1;
                this.buffer = new ByteArrayOutputStream();
                // The thread starts only after streams, state and buffer are set, since run reads
                // input and writes buffer straight away.
                new Thread(this).start();
            }
        }
        catch(IOException e) {
            client.connectionFailed();

            try {
                // Storage is cleared when opening fails, and an error from clearing is ignored so
                // the open failure is what gets reported.
                storage.clear();
            }
            catch(IOException storageEx) {}

            throw new ErrorMessageException("Falha na abertura da conexão.");
        }
        return isOpen();
    }

    public final void close() throws ErrorMessageException {
        try {
            if(!isOpen())
                return;

            // Clearing helloSent lets the next connect send a fresh hello. The notify wakes a
            // thread blocked in checkAlive, which then finds echoReceived false.
            this.listening = false;
            this.helloSent = false;
            //So, if some thread was waiting for
            //response from server, should be awakeded.
            synchronized(lock) {
                lock.notify();
            }
            state = 0;
            //Exit
            buffer.write(-128);
            this.flush();
            input.close();
            output.close();

        }
        catch(IOException e) {
            throw new ErrorMessageException("Erro ao finalizar a conexão.");
        }
    }

    public final short send(CommandRegistry commandRegistry) throws ErrorMessageException {
        //Connect or throw ErrorMessageException
        try {
            if(!connect()) {
                throw new ErrorMessageException("Não está conectado.");
            }

            // Until the session is initialized, every send prefixes the hello (once) and an
            // exchange request carrying the user id and the client clock as 8-byte values.
            if(!isInitialized()) {
                sendHello();
                //Exchange information request
                buffer.write(38);
                //Send the caller's id (the registered user this connection speaks for)
                buffer.write(longToBytes(client.getUserId()));
                //Get the current time (in client side) und send to server
                buffer.write(longToBytes(new Date().getTime()));
            }

            //Information message
            buffer.write(64);

            PacketWriter writer = new PacketWriter();
            commandRegistry.writeAll(writer);
            // The returned length counts only the command bytes, not the hello, exchange or type
            // headers written before them.
            short length = writer.size();
            buffer.write(writer.toBytes());

            this.flush();

            System.out.println(" enviou comando...");

            return length;
        }
        catch(IOException e) {
            throw new ErrorMessageException("Falha na comunicação.");
        }
    }

    public final boolean checkAlive() throws ErrorMessageException {
        echoReceived = false;
        boolean ok = false;
        if(connect()) {
            try {
                sendHello();
                //Echo request
                buffer.write(48);
                // (byte) 146 is -110, the value that run answers by flushing.
                buffer.write((byte) 146);

                // Flushing while holding lock means the reader's notify, which needs the lock,
                // cannot run until wait has released it, so the confirmation is not missed.
                synchronized(lock) {
                    long start = System.currentTimeMillis();
                    try {
                        this.flush();
                        lock.wait(30 * 1000);
                    }
                    catch(Exception e) {
                        //Ignore it. Maybe TimeOut
                    }
                    // Any notify, such as from an exchange confirmation or close, also ends the
                    // wait. The result is true only if the echo flag is set and under 30 seconds
                    // have passed.
                    ok = echoReceived && (System.currentTimeMillis() - start) < (30 * 1000);
                }
            }
            catch(Exception e) {
                throw new ErrorMessageException("Falha na comunicação.");
            }
        }
        return ok;
    }

    public final void run() {
        listening = true;

        while(listening) {
            try {
                // At end of stream read returns -1. No case below matches it, so the default
                // branch replies with an error and closes.
                byte b = (byte) this.input.read();

                switch(b) {
                case -112: //Incorrect connection message
                    client.showError("Erro na troca de informação com o servidor!");
                    break;
                case -110:
                    flush();
                    break;
                case 38: //Exchange information request
                    byte[] serverTimeB = new byte[8];
                    this.input.read(serverTimeB);
                    long serverTime = ServerConnectionBase.bytesToLong(serverTimeB);

                    int variationFactor = 0;
                    
                    // variationFactor is 0 here, so state is left as it is and the reply below
                    // carries status 0.
                    if(variationFactor != 0)
                        state = 2;

                    System.out.print("CALCULO DO FATOR DE VARIACAO DO TEMPO:");

                    System.out.println("OK");

                    byte[] clientTimeB = new byte[8];
                    this.input.read(clientTimeB);
                    long clientTime = ServerConnectionBase.bytesToLong(clientTimeB);
                    System.out.println("time no cliente: " + clientTime);

                    long localTime = System.currentTimeMillis();
                    long diffTimes = clientTime - localTime;
                    System.out.println("time local: " + localTime);
                    System.out.println("diffTime: " + diffTimes);

                    //Exchange information confirmation
                    this.buffer.write(40);
                    this.buffer.write(variationFactor != 0 ? 1 : 0);

                    break;
                case 40: //Exchange information confirmation
                    byte status = (byte) this.input.read();

                    synchronized(lock) {
                        // Status 1 moves state to 2. Any other status keeps it, and the notify
                        // wakes a waiting checkAlive.
                        this.state = 
                            status == 1 ? (byte) 2 : state; 
                        lock.notify();
                    }
                    break;
                case 48: //Echo request
                    buffer.write(50);
                    break;
                case 50: //Echo confirmation
                    echoReceived = true;
                    synchronized(lock) {
                        lock.notify();
                        System.out.println("ECHO_CONF notificado...");
                    }
                    break;
                case 64: //Information message
                    try {
                        // Messages that arrive before initialization are refused with the -112
                        // error byte, which is flushed at once.
                        if(this.isInitialized())
                            processMessage();
                        else
                            throw new ErrorMessageException("É necessário estar autenticado.");
                    }
                    catch(ErrorMessageException e) {
                        buffer.write(-112);
                        flush();
                    }

                    break;
                case -128: //Exit
                    listening = false;
                    synchronized(lock) {
                        lock.notify();
                    }
                    break;
                case 80:
                    break;
                default:
                    buffer.write(-112);
                    flush();
                    close();
                    break;
                }
            }
            catch(Exception e) {
                System.out.println(e.getMessage());
                // Any failure, including one from close in the default branch, ends the loop.
                listening = false;
            }
        }

        // Resetting state and helloSent lets a later connect start a new session with a new hello.
        state = 0;
        helloSent = false;
        client.connectionClosed();
        System.out.println("Parou de escutar...");
    }

    /**
     * The hello goes out at most once, until close or the end of run clears helloSent.
     */
    private void sendHello() throws ErrorMessageException {
        try {
            if(helloSent)
                return;

            //Hello message
            buffer.write(43);
            buffer.write((byte) 1);
            buffer.write((byte) 20);
            buffer.write((byte) 0);
            buffer.write((byte) 0);
            buffer.write((byte) 0);
            buffer.write((byte) 0);
            helloSent = true;
        }
        catch(Exception e) {
            throw new ErrorMessageException("Falha na comunicação.");
        }
    }
}
