/* Stand-in for stdint.h of the GNU MSP430 compiler (placeholder) */
