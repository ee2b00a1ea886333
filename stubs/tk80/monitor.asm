; Stand-in TK-80 monitor for u80, written for this project (not a kit's ROM). monitor.rom is this
; source assembled with u80's own assembler (Intel syntax). At reset it lights the eight LED digits
; with 00000000; each hex key pressed is shifted into the display from the right.
PORTA   EQU 0F8H                ; 8255 port A: keypad row read, a pressed key reads 0
PORTC   EQU 0FAH                ; port C: bits 4-6 select rows 0-2 (low), bit 7 low = LED display on
CTRL    EQU 0FBH                ; 8255 control word
DIGITS  EQU 83F0H               ; the eight hex digits shown, leftmost first
LED     EQU 83F8H               ; display RAM, one segment byte per digit, leftmost first

        ORG 0
START:  LXI SP,83E0H
        MVI A,90H               ; mode 0: port A in, ports B and C out
        OUT CTRL
        LXI H,DIGITS
        MVI B,8
CLEAR:  MVI M,0
        INX H
        DCR B
        JNZ CLEAR
        CALL SHOW
MAIN:   CALL KEY                ; A = 0-F of the key pressed
        MOV C,A
        LXI H,DIGITS            ; shift the digits one place left
        MVI B,7
SHIFT:  INX H
        MOV A,M
        DCX H
        MOV M,A
        INX H
        DCR B
        JNZ SHIFT
        MOV M,C                 ; the new digit goes in on the right
        CALL SHOW
        JMP MAIN

; Segment code of each digit into the display RAM (bit 0 = a ... bit 6 = g).
SHOW:   LXI D,DIGITS
        LXI H,LED
        MVI B,8
SHOW1:  LDAX D
        PUSH H
        LXI H,SEGS
        ADD L
        MOV L,A
        MVI A,0
        ADC H
        MOV H,A
        MOV A,M
        POP H
        MOV M,A
        INX D
        INX H
        DCR B
        JNZ SHOW1
        RET

; Waits until every key is up, then for a hex key; returns its number in A.
KEY:    MVI A,40H               ; rows 0 and 1, display on
        OUT PORTC
        IN PORTA
        INR A                   ; 0FFH (no key down) gives 0
        JNZ KEY
KEY1:   MVI A,60H               ; row 0: keys 0-7
        OUT PORTC
        IN PORTA
        MVI C,0
        CMA
        ORA A
        JNZ KEY2
        MVI A,50H               ; row 1: keys 8-F
        OUT PORTC
        IN PORTA
        MVI C,8
        CMA
        ORA A
        JZ KEY1
KEY2:   RAR                     ; the lowest bit set gives the key within the row
        JC KEY3
        INR C
        JMP KEY2
KEY3:   MOV A,C
        RET

SEGS:   DB 3FH,06H,5BH,4FH,66H,6DH,7DH,07H  ; 0-7
        DB 7FH,6FH,77H,7CH,39H,5EH,79H,71H  ; 8-F
        END
