/* Stand-in for stdint.h of the TI MSP430 compiler (placeholder) */
