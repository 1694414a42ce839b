/* Stand-in for msp430.h of the TI MSP430 compiler (placeholder) */
