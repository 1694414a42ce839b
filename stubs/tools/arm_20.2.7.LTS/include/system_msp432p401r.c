/* Stand-in for system_msp432p401r.c of the TI ARM compiler (placeholder) */
