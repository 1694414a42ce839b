/* Stand-in for msp430fr2676.h of the TI MSP430 compiler (placeholder) */
