/* Stand-in GNU linker script msp430fr5994.ld of the GNU MSP430 compiler (placeholder) */
ENTRY(_start)
