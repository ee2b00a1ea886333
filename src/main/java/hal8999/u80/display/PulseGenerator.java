package hal8999.u80.display;

import hal8999.i8080.disasm.FrameSink;
import java.util.Arrays;

public final class PulseGenerator{private int[] ram;
public int[] segments=new int[8];public int limit;private int counter;private int digit;private int cursor;private int ledBase;
private int remainder;private int stepLength;
private int pulseCount;public boolean stopped;public boolean active;
public FrameSink sink;

public PulseGenerator(int[] ram,int ledBase,int clock,int pulseCount){
 // stepLength is clock/40, so 2000000 gives 50000 tstates per step.
 this.ram=ram;Arrays.fill(segments,0);stepLength=(clock<<6)/2560;remainder=0;this.pulseCount=pulseCount;this.ledBase=cursor=33784;}//the ledBase argument is not used
/**
 * 2000000 gives pulseCount 960; (clock<<6)*15 fits in an int only for clock up to 2236962.
 */
public PulseGenerator(int[] ram,int clock){this(ram,33784,clock,(clock<<6)*15/2000000);}
public final void reset(){stopped=false;if(sink==null)return;
                          for(int i=0;i<8;i++)segments     [i]=ram[ledBase+i];
                          sink.drawDigits();}
public final int tick(int tstates){
 if((remainder-=tstates)>0)       return tstates;
 remainder+=stepLength;
 if(!stopped){segments[cursor&7]   |=ram[cursor];
                          // ledBase's low 3 bits are 0, so cursor stays within ledBase..ledBase+7.
                          cursor=ledBase|((cursor+1)&7);tstates+=pulseCount;}
 // sink must be set by now; it is strobed after limit+1 steps while digit cycles 0..7.
 if(counter==limit)
 {sink.highlightDigit(digit);Arrays.fill(segments,0);counter=0;digit=(digit+1)&7;}
 else counter++;return tstates;}
}
