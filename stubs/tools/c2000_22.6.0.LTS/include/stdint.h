/* Stand-in for stdint.h of the TI C2000 compiler (placeholder) */
