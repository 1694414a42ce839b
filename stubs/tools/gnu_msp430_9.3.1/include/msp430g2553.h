/* Stand-in for msp430g2553.h of the GNU MSP430 compiler (placeholder) */
