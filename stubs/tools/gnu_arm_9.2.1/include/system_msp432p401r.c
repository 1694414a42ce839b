/* Stand-in for system_msp432p401r.c of the GNU ARM compiler (placeholder) */
