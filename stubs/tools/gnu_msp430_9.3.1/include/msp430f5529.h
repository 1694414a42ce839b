/* Stand-in for msp430f5529.h of the GNU MSP430 compiler (placeholder) */
