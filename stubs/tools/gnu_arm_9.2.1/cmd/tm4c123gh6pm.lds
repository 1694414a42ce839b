/* Stand-in GNU linker script tm4c123gh6pm.lds of the GNU ARM compiler (placeholder) */
ENTRY(_start)
