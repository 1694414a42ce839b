/* Stand-in GNU linker script msp430g2553.ld of the GNU MSP430 compiler (placeholder) */
ENTRY(_start)
