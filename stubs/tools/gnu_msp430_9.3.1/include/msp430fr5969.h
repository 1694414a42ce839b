/* Stand-in for msp430fr5969.h of the GNU MSP430 compiler (placeholder) */
