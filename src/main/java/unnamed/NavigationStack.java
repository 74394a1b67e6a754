package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Empilha as telas do aplicativo
 */
public final class NavigationStack extends Stack {
	private Display display = null;
	private DisplayableEntry rootScreen = null;
	private DisplayableEntry currentScreen = null;

	private CommandListener commandListener;

	/**
	 * @param display display onde as telas são exibidas
	 * @param root tela raiz
	 * @param controller listener de comandos atribuído às telas
	 */
	public NavigationStack(Display display, DisplayableEntry root,
			CommandListener controller) {
		this.commandListener = controller;
		this.display = display;
		this.rootScreen = root;
	}

	/**
	 * Mostra a tela atual.
	 */
	public final void showCurrent() {
		// currentScreen must be set by reset or navigateTo first.
		this.display.setCurrent(currentScreen.getDisplayable());
	}

	/**
	 * Reseta a navegação, com a exibição da tela raiz. 
	 */
	public final void reset() {
		this.removeAllElements();
		this.currentScreen = this.rootScreen;
		this.showCurrent();
	}

	/**
	 * Obtêm o objeto instanciado da tela principal/raiz.
	 * 
	 * @return instância do objeto da tela.
	 */
	public final Displayable getRootDisplayable() {
		return this.rootScreen.getDisplayable();
	}
	
	/**
	 * Obtêm o código através da tela atual.
	 * 
	 * @return código da tela atual.
	 */
	public final int getCurrentCode() {
		return this.currentScreen.getCode();
	}

	/**
	 * Obtêm o código da tela de onde a tela atual foi aberta.
	 *  
	 * @return código da tela anterior.
	 */
	public final int getPreviousCode() {
		return this.currentScreen.getPreviousCode();
	}

	/**
	 * Exibe outra tela a partir da tela atual. Se a tela já estiver na
	 * pilha, desempilha até alcançá-la; então empilha a tela atual e
	 * exibe a nova tela.
	 *  
	 * @param screen instância do objeto da próxima tela.
	 */
	public final void navigateTo(DisplayableEntry screen) {
		screen.setCommandListener(this.commandListener);

		try {
			if (!empty()) {
				// If the target is already stacked, entries are popped until it is current. One
				// more pop takes the screen below it, which is pushed back under the target,
				// cutting the stack to just below it. A target at the bottom has none below.
				if (contains(screen)) {
					while (!this.currentScreen.equals(screen)) {
						this.currentScreen = (DisplayableEntry) pop();
					}
					this.currentScreen = empty() ? null : (DisplayableEntry) pop();
				}
			}

			// currentScreen is null before the first reset or navigation, or when the target was
			// at the bottom, so nothing is pushed then.
			if (this.currentScreen != null) {
				push(this.currentScreen);
				// The new screen records the code of the screen it was opened from.
				// getPreviousCode returns it.
				screen.setPreviousCode(this.currentScreen.getCode());
			}

			this.currentScreen = screen;
			this.showCurrent();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Volta para a tela anterior ativa, ou para a tela raiz se a pilha
	 * estiver vazia.
	 */
	public final void goBack() {
		if (!empty()) {
			// Inactive screens are popped and discarded until an active one becomes current.
			do {
				this.currentScreen = (DisplayableEntry) pop();
			} while (!this.currentScreen.isActive());
		} else {
			this.currentScreen = this.rootScreen;
		}

		this.showCurrent();
	}

}
