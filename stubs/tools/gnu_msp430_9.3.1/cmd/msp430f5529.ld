/* Stand-in GNU linker script msp430f5529.ld of the GNU MSP430 compiler (placeholder) */
ENTRY(_start)
