/*
 * Emulates a 32-column, 128-scanline monochrome text display that is timed by the CPU's cycle
 * count. emulateCycles adds up cycles, and once a row's start in cycleOffsets has passed it
 * fetches character codes from video RAM. It looks up glyph rows in fontGlyphs and draws only the
 * changed bytes into pixels. Reads and writes made while a row is half fetched are counted in
 * pendingCount, and the next emulateCycles call patches them into the columns that slotMap gives,
 * stepping by stride.
 */
package hal8999.u80.display;

import hal8999.u80.Config;
import hal8999.util.Log;

public class BasicStationDisplay extends VideoDisplay
{
 static final int[] cycleOffsets = new int[265];
 static{
  // Row i starts 8238.858*i cycles into the frame, rounded; entry 264 is the frame length that
  // emulateCycles subtracts at frame end.
  for(int i=0;i<264;i++)cycleOffsets[i]=(int)(8238.858f*i+0.5);
  cycleOffsets[264]=2175059;
 }
 static final int[] stepLimits=new int[9913];
 static final int[] slotMap;
 static final int[] startStep;
 static{
  int[] slotMapTmp=new int[stepLimits.length];
  for(int i=0;i<stepLimits.length;i++){
   // loc is the number of columns fetched after i cycles into a row, minus one: i=0 gives -1,
   // i=150 gives 0, and from i=4943 on it is capped at 32.
   int loc=(i<<5)/4793-1;stepLimits[i]=loc<=32?loc:32;
   // slotMap keeps the uncapped values (up to 65) and turns -1 into 32; no value of 32 or more is
   // ever below columnIndex, so none of them patches a column.
   slotMapTmp[i]=loc==-1?32:loc;
  }
  // a column repeated more than 128 times in a row maps to 32 (no column)
  int lastValue=31;int lastCount=0;
  // Scanning from the end, each run keeps its column for 128 entries and the earlier entries
  // become 32; column 0 spans indexes 150..299, so indexes 150..171 become 32.
  for(int i=slotMapTmp.length-1;i>=0;i--){int loc;if((loc=slotMapTmp[i])!=-1){if(loc!=lastValue){lastValue=loc;lastCount=1;}else if(++lastCount>128)slotMapTmp[i]=32;}}
  slotMap=slotMapTmp;
  startStep=new int[32];
  // Cycle charge for fetching columns i..31 at once in hold mode: 5842 for i=0, 1198 for i=31.
  for(int i=0;i<32;i++)startStep[i]=(int)(1048.576f+4793.49f*(32-i)/32.0f);
 }
 boolean holdMode;
 int[] lineBuffer=new int[32];
 private boolean bankSelected;
 /**
  * 0 or 0x800, which selects the upper 256 glyphs of fontGlyphs.
  */
 int bankOffset;
 private boolean maskState;
 int xorMask;
 /**
  * Counts cycles since the frame start; threshold is the current row's start.
  */
 int accumulator;
 int threshold;
 /**
  * 0..127 while drawing; 128 means the frame waits to end.
  */
 int rowCounter;
 int lineInRow;
 /**
  * Points into the 512-byte text area at 0x7E00; eight scanlines reread the same 32 codes.
  */
 int fetchPointer=256*126;
 int columnIndex=32;
 /**
  * Grows by phase, so a phase of 0 turns the patching off.
  */
 int pendingCount;
 int phase;
 int stride;
 int lastValue;

 /**
  * Bit 1 set and bit 0 clear, which updateBankAndMask reads as bank 0 without inversion.
  */
 public static int getInitialControl(){return 2;}

 public int getBorderColor(boolean base){
  return base?(maskState?colorHigh:colorLow):colorBorder;
 }

 int getBaseColor(){
  return maskState?colorHigh:colorLow;
 }

 public void write(int a,int i){
  if(columnIndex<32)pendingCount+=phase;
  videoRam[a]=i;
  lastValue=i;
 }
 public final int read(int a){
  if(columnIndex<32)pendingCount+=phase;
  lastValue=videoRam[a];
  return lastValue;
 }
 public final boolean toggleHold(){
  holdMode=!holdMode;
  Log.info("HOLD",holdMode?"ON":"OFF");
  return holdMode;
 }
 public final int updateBankAndMask(int v){
  boolean b;
  if((b=(v&1)==1)^bankSelected){bankSelected=b;bankOffset=b?0x800:0;}
  // Bit 1 clear inverts every glyph byte and switches the base color to colorHigh.
  if((b=(v&2)==0)^maskState){maskState=b;xorMask=b?255:0;baseColor=getBaseColor();}
  return v;
 }
 public final void setScanStep(int delta){
  // delta 0 gives 320, 1 gives 160, -1 gives 640.
  stride=delta<0?320<<-delta:320>>>delta;
 }
 public final boolean toggleNoise(){
  if((phase^=1)==1)return true;
  return false;
 }
 public String getName(){return"Basic Station";}
 public BasicStationDisplay(Config config,int[]vramFrames){
  super(config,vramFrames);
 }
 void initSurface(Config config){
  holdMode=true;
  // holdMode is set first so that the toggle leaves it off and logs that state.
  toggleHold();
  phase=config.noiseFlag?1:0;
  lineCache=new int[4096];
  fontGlyphs=new int[4096];
  readBytes("FONT",fontGlyphs,config.romFiles[3],config.romOffsets[3]);
 }
 public void refresh(boolean full){
  super.refresh(full);
 }
 public int emulateCycles(int cycles){
  if((accumulator+=cycles)<threshold)return cycles;
  if(rowCounter<128){
        // 32 means the last row finished, so a new row starts at column 0.
        if(columnIndex==32)             columnIndex=0;
        if(holdMode){pendingCount=0;
                                // Adding the charge to both counts it in the frame timing and
                                // reports it to the caller.
                                accumulator+=startStep[columnIndex];
                                cycles      +=startStep[columnIndex];
                                for(int i=columnIndex;i<32;i++)
                                lineBuffer[i]=(fontGlyphs[bankOffset|videoRam[fetchPointer++]<<3|lineInRow]^xorMask);
                                                                       columnIndex=32;}
        else{int loc=accumulator-threshold;      int limit=stepLimits[loc];
                                for(   ;columnIndex<limit;)
                                lineBuffer[columnIndex++]  =(fontGlyphs[bankOffset|videoRam[fetchPointer++]<<3|lineInRow]^xorMask);
                                                // Moves loc back to where this call's cycles began;
                                                // the pending accesses are laid out from there,
                                                // stride apart.
                                                loc-=cycles;
                                // redraw the columns touched by pending memory accesses
                                while(pendingCount>0){int slot;
                                 // Only columns already fetched are overwritten, with the glyph
                                 // for the last value read or written.
                                 if((slot=slotMap[loc])<columnIndex)
                                                                       lineBuffer[slot]=(fontGlyphs[bankOffset|         lastValue<<3|lineInRow]^xorMask);
                                 loc+=stride;
                                                                                     pendingCount--;}
                if(columnIndex<32)return cycles;}
  if(rowCounter==0)display.beginFrame(8,1);
  int i=rowCounter<<8;
  int j;final int colorHigh=this.colorHigh;
                                                   final int colorLow=this.colorLow;
                                for(int k= 0;k< 32;k++){
         // lineCache holds the last byte drawn in each cell, so unchanged cells are skipped.
         if((j=lineBuffer[k])       ==       lineCache[i>>>3]){
                                i+=8;                     }
  else{                         pixels[i]=(j&128)==0?colorLow:colorHigh;
                                pixels[i+1]=  (j&64)==0?colorLow:colorHigh;
                                pixels[i+2]= (j&32)==0?colorLow:colorHigh;
                                pixels[i+3]=  (j&16)==0?colorLow:colorHigh;
                                pixels[i+4]=   (j&8)==0?colorLow:colorHigh;
                                pixels[i+5]=    (j&4)==0?colorLow:colorHigh;
                                pixels[i+6]=     (j&2)==0?colorLow:colorHigh;
                                pixels[i+7]=      (j&1)==0?colorLow:colorHigh;
           display.invalidate(k<<3,rowCounter);
                                lineCache[i>>>3]=j;
                                i+=8;                     }
                                         }
  // For example, when rowCounter becomes 17, lineInRow is 1 and fetchPointer is 0x7E40, the third
  // line of 32 codes.
  threshold=cycleOffsets[++rowCounter];
                                 lineInRow= rowCounter&7;
                                 fetchPointer = 126<<8|(rowCounter&120)<<2;}
                                         else{
                                 // Subtracting the frame length leaves accumulator negative until
                                 // the next frame's row 0 is due.
                                 display.endFrame(baseColor);      threshold=0;             rowCounter=0;
                                        accumulator-=2175059;lineInRow=0;fetchPointer=126<<8;}
  return cycles;
 }

}
