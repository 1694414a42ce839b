/* Stand-in for msp430f5529.h of the TI MSP430 compiler (placeholder) */
