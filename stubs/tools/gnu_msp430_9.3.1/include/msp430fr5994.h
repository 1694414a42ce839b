/* Stand-in for msp430fr5994.h of the GNU MSP430 compiler (placeholder) */
