/* Stand-in for startup_msp432p401r_gcc.c of the GNU ARM compiler (placeholder) */
