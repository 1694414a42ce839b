/* Stand-in for msp430fr5969.h of the TI MSP430 compiler (placeholder) */
