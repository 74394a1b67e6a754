package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Extrai frames de um sprite sheet
 *
 */
public final class SpriteSheet
{
   
   /**
    * Loads the sheet lazily and cuts it into fixed-size cells, numbered row by row.
    */
   private Image image;
   private String path;
   private short cellWidth;
   private short cellHeight;
   private short frameCount;

   
   public SpriteSheet(String path, int cellWidth, int cellHeight)
   {
      this.path = path;
      this.cellWidth = (short)cellWidth;
      this.cellHeight = (short)cellHeight;
      this.image = null;
      this.frameCount = 0;
   }
   

   public final Image getFrame(int frameNumber)
   {
      Image frame = null;
      try
      {
         if(this.image == null)
         {
            this.image = Image.createImage(this.path);
            // Frame count is columns times rows. A 64x32 sheet with 16x16 cells gives 4 * 2 = 8.
            this.frameCount = 
               (short)((this.image.getWidth() / this.cellWidth) * 
                       (this.image.getHeight() / this.cellHeight));
         }

         /*
          * Largura das colunas inteiras da imagem; a sobra além da última célula não conta
          */
         short imageWidth = (short)(this.image.getWidth() / this.cellWidth * this.cellWidth);

         // An out-of-range number returns null.
         if(frameNumber >= 0 && frameNumber < this.frameCount)
         {
            /*
             * Posição X e Y do frame dentro da imagem
             */
            int rx = frameNumber * this.cellWidth;
            int fx = 0;
            int fy = 0;

            /*
             * Posição X e Y relativo ao frame
             */
            int px, py;
            
            // rx is the x offset as if all cells were in one row. Once it passes the last column,
            // it wraps: row = rx / imageWidth, x = rx % imageWidth. Frame 5, 16 px cells, 64 px
            // sheet: rx 80, row 1, x 16.
            if(rx > imageWidth - this.cellWidth)
            {
               /*
                * Calcula o valor Y em unidades de celulas
                */
               short cellY = (short)(rx / imageWidth);

               /*
                * Calcula o valor de Y em pixels e soma novamente ao Y referente 
                * aos frames
                */
               py = cellY * this.cellHeight;
               fy += py;

               /*
                * Se há mais de uma linha de frames contíguos, repete o 
                * processo para calcular a posição X do frame - que sempre
                * será resto da divisão INT de N e imageWidth, múltiplo da
                * largura do quadro.
                */
               px = (short)(rx % imageWidth);
               fx = px;
               
            }
            else
            {
               /*
                * Posição X natural do frame
                */
               fx = rx;
            }

            /*
             * Extrai a imagem referente ao frame
             */
            frame = Image.createImage(this.image, 
                                      fx, fy,
                                      this.cellWidth,
                                      this.cellHeight,
                                      Sprite.TRANS_NONE);

         }
         System.gc();
      }
      catch(Exception exception){}
      // Null on any exception, including a failed image load.
      return frame;
   }
  
}
