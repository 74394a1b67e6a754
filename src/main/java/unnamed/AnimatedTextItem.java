package unnamed;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shows an image above word-wrapped, centred text and fills the whole form. While animationMode is
 * 1, the image is redrawn with the next transform from frames on each timer tick.
 */
public final class AnimatedTextItem extends CustomItem
{

	private Form form;
	private Image image;
	private String text;
	private Font font;

	private int imageX;
	private int imageY;
	private int textX;
	private int textBlockHeight;

	private boolean visible;

	private int animationMode = 1;

	private int frame;
	/**
	 * Transform values passed to drawRegion in this order. nextFrame cycles through them and wraps
	 * back to the first.
	 */
	private int[] frames = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
	private Vector lines;

	private Timer timer;


	public AnimatedTextItem(String text, Image image, Form parent, int animation)
	{
		super(null);
		this.text = text;
		this.image = image;
		this.form = parent;
		this.animationMode = animation;
		
		this.font = Font.getFont(
				Font.FACE_SYSTEM, 
				Font.STYLE_PLAIN, 
				Font.SIZE_LARGE);

	}



	/**
	 * All four size methods return the form's size, so the item always takes the full form.
	 */
	protected final int getMinContentHeight()
	{
		return form.getHeight();
	}

	protected final int getMinContentWidth()
	{
		return form.getWidth();
	}

	protected final int getPrefContentHeight(int i)
	{
		return form.getHeight();
	}

	protected final int getPrefContentWidth(int i)
	{
		return form.getWidth();
	}


	/**
	 * Synchronized with paint, so frame never reaches frames.length while a paint reads it. It
	 * only repaints while shown.
	 */
	public final synchronized void nextFrame()
	{
		frame ++;
		if(frame >= frames.length) 
		{
			frame = 0;
		}
		
		if(visible) 
		{
			repaint();
		}
	}


	private synchronized void stopTimer()
	{
		timer.cancel();
	}


	protected final synchronized void showNotify()
	{
		visible = true;
		if(animationMode != 0)
		{
			// A cancelled java.util.Timer cannot be scheduled again, so each show creates a new
			// one. The first tick comes after 900 ms, then one every 900 ms.
			timer = new Timer();
			timer.schedule(new RefreshTask(this), 90 * 10, 90 * 10);
		}
	}

	protected final synchronized void hideNotify()
	{
		visible = false;
		if(animationMode != 0) 
		{
			// Pairs with showNotify, so only one timer runs at a time.
			stopTimer();
		}
	}



	protected final synchronized void paint(Graphics g, int i, int j)
	{

		try
		{
			// Preenche o contexto com a cor de fundo
			g.setColor(16777215);
			g.fillRect(0, 0, i, j);
			g.setColor(0);
			g.setFont(font);

			// Processar o texto (quebra de linhas longas)
			if(lines == null)
			{
				// Lines are wrapped only on the first paint and reused afterwards. Later changes
				// to the text or form width are not reflected.
				lines = new Vector();
				if(text != null)
				{
					int start;
					int	end;
					/*
					 * Indica o fim do texto
					 */
					boolean textDone = false;
					/*
					 * Texto original + 1 espaço final para permitir 
					 * um marcador de fim de linha de cada vez
					 */
					String ctext = (text.trim() + " ");
					/*
					 * Posição de inicío/fim de uma linha word wrap
					 */
					start = end = 0;
					/*
					 * Nunca será maior que a largura do display menos 
					 * os 5px de margem de cada lado
					 */
					int width = form.getWidth() - 5*2;
					
					/*
					 * Repete enquanto houver texto a quebrar em 
					 * linhas
					 */
					while(!textDone)
					{
						/*
						 * Verifica se deve iniciar uma nova linha
						 */
						if(font.stringWidth(ctext.substring(start)) > width)
						{
							/**
							 * Comprimento da linha atual
							 */
							int len = 0;
							/*
							 * Posição atual do espaço encontrado
							 */
							int curr = 0;
							/*
							 * Varre o texto atrás de um espaço
							 */
							while(true)
							{
								/*
								 * Verifica se há um espaço
								 */
								if((curr = ctext.substring(start+len).indexOf(" ")) != -1)
								{
									/*
									 * Testa se a linha atual, até o
									 * espaço encontrado, atinge a
									 * largura do display
									 */
									if(font.substringWidth(ctext, start, (len+curr))
										>= width)
									{
										// Palavra mais larga que o display
										// ocupa sozinha a linha
										if(len == 0)
										{
											// A single word wider than the limit takes a whole
											// line, together with its trailing space.
											len = curr+1;
										}
										
										// Adiciona substring entre start e start+len
										String line;
										line = ctext.substring(start, start+len);
										lines.addElement(line);
										
										// Avança start para o fim da linha
										start += len;
										
										break;
									}
									else
									{
										// Moves past the word and its space and keeps looking for
										// more words that fit.
										len += curr+1;
									}
								}
								else
								{
									// O restante cabe sem o espaço final
									lines.addElement(ctext.substring(start));
									textDone = true;
									break;
								}
							}
						}
						else
						{
						  // Última linha
						  String line = ctext.substring(start);
						  lines.addElement(line);
						  textDone = true;
						}
					}
				}
				if(image != null)
				{
					imageX = form.getWidth()/2 - image.getWidth()/2;
					textBlockHeight = image.getHeight();
				}
			}
			// If the whole block is taller than the form, it starts at the top. Otherwise it is
			// centred vertically: form 200, image 40, 3 lines of 20 gives 100 - 50 = 50.
			if((textBlockHeight + 
				(lines.size() * font.getHeight())) > form.getHeight())
			{
				/*
				 * Texto maior que o próprio display
				 */
				imageY = 0;
				Runtime.getRuntime().gc();
			}
			else
			{
				imageY = form.getHeight()/2 - 
					(textBlockHeight + 
					(lines.size() * font.getHeight()))/2;

			}
			if(image != null) 
			{
				switch(animationMode)
				{
					case 0:
						g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_NONE, imageX, imageY, Graphics.TOP | Graphics.LEFT);
						break;
					case 1:
						g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), frames[frame], imageX, imageY, Graphics.TOP | Graphics.LEFT);
				}
			}
			if(lines.size() > 0)
			{
				// Text starts 3 px below the image. Without an image, textBlockHeight stays 0.
				imageY += textBlockHeight + 3;

				for(Enumeration e = lines.elements();
					e.hasMoreElements();)
				{
					/*
					 * Exibe a linha centralizada
					 */
					String line = (String)e.nextElement();
					textX = form.getWidth()/2 - font.stringWidth(line)/2;
					g.drawString(line, textX, imageY, Graphics.TOP | Graphics.LEFT);
					imageY += font.getHeight();
				}
			}
		}
		catch(RuntimeException runtimeexception)
		{
			// Errors are only printed, so the frame may be left partly drawn.
			runtimeexception.printStackTrace();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

}
