/* Stand-in linker command file tms570ls3137.cmd of the TI ARM compiler (placeholder) */
--stack_size=0x100
--heap_size=0x100
