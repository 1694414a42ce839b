/* Stand-in for msp430.h of the GNU MSP430 compiler (placeholder) */
