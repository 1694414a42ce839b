/* Stand-in for stdint.h of the GNU ARM compiler (placeholder) */
