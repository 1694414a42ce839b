/* Stand-in for msp430fr5994.h of the TI MSP430 compiler (placeholder) */
