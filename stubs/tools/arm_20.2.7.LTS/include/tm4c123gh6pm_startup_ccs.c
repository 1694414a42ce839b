/* Stand-in for tm4c123gh6pm_startup_ccs.c of the TI ARM compiler (placeholder) */
