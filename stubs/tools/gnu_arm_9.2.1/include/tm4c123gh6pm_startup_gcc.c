/* Stand-in for tm4c123gh6pm_startup_gcc.c of the GNU ARM compiler (placeholder) */
