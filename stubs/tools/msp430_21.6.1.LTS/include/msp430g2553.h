/* Stand-in for msp430g2553.h of the TI MSP430 compiler (placeholder) */
