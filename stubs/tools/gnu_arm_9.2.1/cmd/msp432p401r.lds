/* Stand-in GNU linker script msp432p401r.lds of the GNU ARM compiler (placeholder) */
ENTRY(_start)
