package hal8999.u80.display;

import hal8999.i8080.disasm.FrameSink;
import java.util.Arrays;

public final class PulseGenerator{private int[] rom;
public int[] bits=new int[8];public int limit;private int counter;private int phase;private int cursor;private int romBase;
private int remainder;private int stepLength;
private int pulseCount;public boolean stopped;public boolean active;
public FrameSink sink;

public PulseGenerator(int[] rom,int romBase,int clock,int pulseCount){
 // stepLength is clock/40, so 2000000 gives 50000 tstates per step.
 this.rom=rom;Arrays.fill(bits,0);stepLength=(clock<<6)/2560;remainder=0;this.pulseCount=pulseCount;this.romBase=cursor=33784;}//the romBase argument is not used
/**
 * 2000000 gives pulseCount 960; (clock<<6)*15 fits in an int only for clock up to 2236962.
 */
public PulseGenerator(int[] rom,int clock){this(rom,33784,clock,(clock<<6)*15/2000000);}
public final void reset(){stopped=false;if(sink==null)return;
                          for(int i=0;i<8;i++)bits     [i]=rom[romBase+i];
                          sink.drawKeys();}
public final int tick(int tstates){
 if((remainder-=tstates)>0)       return tstates;
 remainder+=stepLength;
 if(!stopped){bits[cursor&7]   |=rom[cursor];
                          // romBase's low 3 bits are 0, so cursor stays within romBase..romBase+7.
                          cursor=romBase|((cursor+1)&7);tstates+=pulseCount;}
 // sink must be set by now; it is strobed after limit+1 steps while phase cycles 0..7.
 if(counter==limit)
 {sink.highlightKey(phase);Arrays.fill(bits,0);counter=0;phase=(phase+1)&7;}
 else counter++;return tstates;}
}
