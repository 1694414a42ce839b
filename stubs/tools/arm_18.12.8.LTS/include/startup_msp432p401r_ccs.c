/* Stand-in for startup_msp432p401r_ccs.c of the TI ARM compiler (placeholder) */
