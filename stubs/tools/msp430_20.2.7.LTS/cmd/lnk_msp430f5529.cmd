/* Stand-in linker command file lnk_msp430f5529.cmd of the TI MSP430 compiler (placeholder) */
--stack_size=0x100
--heap_size=0x100
