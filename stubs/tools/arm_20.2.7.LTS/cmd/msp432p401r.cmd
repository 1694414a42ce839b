/* Stand-in linker command file msp432p401r.cmd of the TI ARM compiler (placeholder) */
--stack_size=0x100
--heap_size=0x100
