/* Stand-in for stdint.h of the TI ARM compiler (placeholder) */
