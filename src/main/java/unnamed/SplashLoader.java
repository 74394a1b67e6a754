package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Gerenciador responsável por determinar qual imagem deve ser exibida durante o 
 * splash
 */
public final class SplashLoader {

    /**
     * Registro de confiuração com informações sobre a imagem atual 
     */
    private Banner current;

    /**
     * Utilizado para armazenar o splash atual
     */
    private Image splash;

    /**
     * Utilizado para carregar/armazenar as informações do splash atual
     */
    private AppDataStore store;

    /**
     * Registro de configuração padrão de sistema
     */
    private Banner fallbackRecord;

    private TextPublicity pending;

    public SplashLoader(AppDataStore store) {
    	pending = new TextPublicity();
        this.store = store;
    }

    /**
     * Retorna o texto pendente, marcando-o e salvando-o em seguida
     * 
     * @return Texto pendente
     */
    public final String flushPending() {
        // Replaces the pending field with what the store holds, so hasPending reflects this load.
        // The text is returned once and marked read. If saving fails it is still returned.
        String value = null;
        pending = AppDataStore.loadText();
        if (pending != null && pending.hasText()) {
			value = pending.getText();
			pending.markRead();
			try {
				store.saveText(pending);
			} catch (AppException e) {
				e.printStackTrace();
			}
		}
        return value;
    }

    /**
     * Carrega o registro de configuração de imagem atual
     * 
     * @return Registro de configuração de imagem atual
     */
    public final Banner loadCurrent() {
        // With no stored banner, the shared default record and the bundled image are used.
        Banner record = AppDataStore.loadBanner();
        
        if (record == null) {
            record = createDefaultRecord();
            splash = loadSplashImage();
        } else {
            boolean saved = false;

            if (record.hasImage()) {
                Image img;

                // The record is marked displayed before saving, so the saved copy carries that
                // mark.
                record.markDisplayed();
                byte[] data = record.getImageData();
                img = Image.createImage(data, 0, data.length);

                splash = img;

                try {
                    store.saveBanner(record);
                    saved = true;
                } catch (AppException ae) {
                }
            }

            // sem imagem ou falha ao salvar: usa a imagem padrão
            if (!saved) {
                record.clearImage();
                splash = loadSplashImage();
            }
        }

        current = record;

        return current;
    }
    
    /**
     * Returns null when the resource cannot be read.
     */
    private static Image loadSplashImage() {
        Image image = null;
        
        try {
            image = Image.createImage("/splash.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        
        return image;
    }

    /**
     * Cria o registro de configuração padrão de imagem
     */
    private Banner createDefaultRecord() {

        // Built once and reused, so every loadCurrent without a stored banner returns this same
        // object.
        if (fallbackRecord == null) {
            fallbackRecord = new Banner();
            try {
                fallbackRecord.setId((short) -99);
                fallbackRecord.setState((short)0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return fallbackRecord;
    }

    /**
     * Verifica se o registro atual está pronto
     */
    public final boolean isReady() {
        // current is set only by loadCurrent. Calling this, isBusy or getCurrentId before it
        // throws NullPointerException.
        return current.isReady();
    }

    /**
     * Verifica se o registro atual está ocupado
     */
    public final boolean isBusy() {
        return current.isBusy();
    }

    /**
     * Retorna o id da imagem atual
     */
    public final int getCurrentId() {
        return current.getId();
    }

    /**
     * Retorna a imagem a ser exibida
     */
    public final Image getSplash() {
        return splash;
    }

    /**
     * Salva o registro de configuração
     * 
     * @param record Registro de configuração
     */
    public final boolean saveRecord(Banner record) {
        boolean success;

        try {
        	Banner current;
        	// If the stored banner has the same id, only its state is taken from record and the
        	// rest of its stored data is kept. Otherwise record is saved whole. This local shadows
        	// the field, which is left unchanged.
        	if ((current = AppDataStore.loadBanner()) != null && current.getId() == record.getId()) {
        		current.setState(record.getState());
        		store.saveBanner(current);
        	} else {
        		store.saveBanner(record);
        	}
            

            success = true;
        } catch(AppException ae) {
            ae.printStackTrace();
            success = false;
        }

        return success;
    }
    
    /**
     * Salva mensagem pendente
     * 
     * @param pending Mensagem pendente
     */    
    public final boolean savePending(TextPublicity pending) {
        boolean success;

        try {
            store.saveText(pending);
            success = true;
        } catch (AppException ae) {
            ae.printStackTrace();
            success = false;
        }

        return success;
    }
    /**
     * Verifica se há texto pendente
     */
    public final boolean hasPending() {
        // Reflects pending as last loaded by flushPending. savePending does not update it.
        if (pending != null && pending.isPending()) {
            return true;
        }
        return false;
    }
}
