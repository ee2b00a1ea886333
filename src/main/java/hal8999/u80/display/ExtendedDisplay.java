/*
 * Adds per-cell color to the text display. Each write stores colorBase in colorTable for its cell,
 * and emulateCycles ORs that cell's color byte into bits 8 to 15 of each lineBuffer entry beside
 * the glyph byte. When drawing, bits 8 to 10 pick the on color and bits 12 to 14 pick the off
 * color from palette. applyPalette chooses between colorTable and plainTable, which gives every
 * cell on index 7 and off index 0. In color mode, the base and border colors come from palette
 * through paletteMap and selectedIndex.
 */
package hal8999.u80.display;

import hal8999.u80.Config;
import hal8999.util.OptionList;

public final class ExtendedDisplay extends BasicStationDisplay{
 private int[] activeTable;
 private int[] plainTable;
 private int[] colorTable;
 private int[] colorInit;
 private int colorBase;
 private int selectedIndex;
 private boolean colorMode;
 private int[] paletteMap;

 /**
  * Gives colorBase 0x0F00: on index 7, off index 0.
  */
 public static int getInitialColorBase(){return 15;}
 public static OptionList createPalette(int selected){
  OptionList op=new OptionList(new String[]{"Black","Green","Blue","Cyan","Red","Yellow","Magenta","White","TK-80/E[PPI:PC0-2]","TK-M02K[PPI-1:PC0-2]"},0);
  op.select(selected);
  return op;
 }
 /**
  * Shifted into bits 8 to 15, where emulateCycles places the color.
  */
 public final int setColorBase(int value){colorBase=value<<8;return value;}
 /**
  * Entries 8 and 9 start at 0; baseColor is recomputed only when the selected entry changes.
  */
 public final void setPaletteEntry(int index,int value){                        paletteMap[index]=value;
  if(selectedIndex!=index)return;
  baseColor=getBaseColor();
 }
 public final void write(int a,int i){
  if(columnIndex<32)pendingCount+=phase;
  videoRam[a]=i;
  lastValue=i;
  // a&511 is the same cell index that the fetch derives from fetchPointer&511.
  colorTable[a&511]=colorBase;
 }
 public static int getInitialPaletteControl(){return 0;}
 public final String getName(){return(colorMode?
  "Basic Station + BS-CA01" :
  super.getName());
 }
 public ExtendedDisplay(Config config,int[]vramFrames){
  super(config,vramFrames);
  loadPalette(1,config.paletteFiles[1]);
 }
 final void initSurface(Config config){
  super.initSurface(config);
  selectedIndex = config.secondaryPalette.value;
  paletteMap = new int[10];
  // Indexes 0 to 7 map to the palette entry with the same number.
  for(int i=0;i<8;i++)paletteMap[i]=i;
  colorTable=new int[512];
  colorInit=new int[512];
  plainTable=new int[512];
  // create tables
  for(int i=0;i<512;i++){
   // Masking with 0x77 keeps both color nibbles in 0..7.
   colorInit[i]=(((int)(Math.random()*256))&0x77)<<8;
   plainTable[i]=(7)<<8;}
 }
 public final void refresh(boolean full){
  super.refresh(full);
  // A full refresh restores the random start colors.
  if(full)System.arraycopy(colorInit,0,colorTable,0,512);
 }
 final void applyPalette(int paletteMode){
  super.applyPalette(paletteMode);
  // Only paletteMode 1 enables color; any other mode uses plainTable.
  activeTable = (colorMode = paletteMode == 1) ? colorTable : plainTable;
 }
 public final int emulateCycles(int cycles){
  if((accumulator+=cycles)<threshold)return cycles;
  if(rowCounter<128){
   if(columnIndex==32) columnIndex=0;
   if(holdMode){pendingCount=0;
                                accumulator+=startStep[columnIndex];
                                cycles      +=startStep[columnIndex];
                                // 512-1 binds before &, so fetchPointer&511 picks the cell; for
                                // example, 0x7E40 gives cell 64.
                                for(int i=columnIndex;i<32;i++)
									lineBuffer[i]=activeTable[fetchPointer&512-1]|
                                                      (fontGlyphs[bankOffset|videoRam[fetchPointer++]<<3|lineInRow]^xorMask);
                                                                       columnIndex=32;}
        else{int loc=accumulator-threshold;      int limit=stepLimits[loc];
                                for(   ;columnIndex<limit;)
								lineBuffer[columnIndex++]  =activeTable[fetchPointer&512-1]|
                                                      (fontGlyphs[bankOffset|videoRam[fetchPointer++]<<3|lineInRow]^xorMask);
                                                loc-=cycles;
                                // redraw the columns touched by pending memory accesses, keeping their color bits
                                while(pendingCount>0){int slot;
                                 // 65280 is 0xFF00, so a patched cell keeps its fetched color and
                                 // only its glyph byte changes.
                                 if((slot=slotMap[loc])<columnIndex)
                                                                       lineBuffer[slot]=(lineBuffer[slot]&65280)|
                                                                       (fontGlyphs[bankOffset|         lastValue<<3|lineInRow]^xorMask);
                                 loc+=stride;
                                                                                     pendingCount--;}
                if(columnIndex<32)return cycles;}
  if(rowCounter==0)display.beginFrame(8,1);
  int i=rowCounter<<8;
  int j;int onColor;int offColor;
                                for(int k= 0;k< 32;k++){
         // The comparison includes the color bits, so a change of color alone redraws the cell.
         if((j=lineBuffer[k])       ==       lineCache[i>>>3]){
                                i+=8;                    }
  else{
                                // For example, j=0x0F80 gives on palette[7] and off palette[0],
                                // with only the leftmost pixel on.
                                onColor=   palette[(j>>> 8)&7];
                                offColor  =palette[(j>>>12)&7];
                                pixels[i]=  (j&128)==0?offColor:onColor;
                                pixels[i+1]=  (j& 64)==0?offColor:onColor;
                                pixels[i+2]= (j& 32)==0?offColor:onColor;
                                pixels[i+3]=  (j& 16)==0?offColor:onColor;
                                pixels[i+4]=   (j&  8)==0?offColor:onColor;
                                pixels[i+5]=    (j&  4)==0?offColor:onColor;
                                pixels[i+6]=     (j&  2)==0?offColor:onColor;
                                pixels[i+7]=      (j&  1)==0?offColor:onColor;
           display.invalidate(k<<3,rowCounter);
                                lineCache[i>>>3]=j;
                                i+=8;                    }
                                         }
  threshold=cycleOffsets[++rowCounter];
                              lineInRow= rowCounter&7;
                              fetchPointer=126<<8|(rowCounter&120)<<2;}
                                         else{
                                display.endFrame(baseColor);      threshold=0;rowCounter=0;
                                        accumulator-=2175059;           lineInRow=0;fetchPointer=126<<8;}
  return cycles;
 }
 public final int selectBaseColor(int value){selectedIndex=value;baseColor=getBaseColor();return value;}
 /**
  * selectedIndex goes through paletteMap, so entries 8 and 9 use whatever palette index
  * setPaletteEntry stored.
  */
 final int getBaseColor(){return colorMode?palette[paletteMap[selectedIndex]]:super.getBaseColor();}
 public final int getBorderColor(boolean base){return colorMode?
  (base?palette[paletteMap[selectedIndex]]:colorBorder):
  super.getBorderColor(base);
 }

}
