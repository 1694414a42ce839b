/* Stand-in linker command file 28027_RAM_lnk.cmd of the TI C2000 compiler (placeholder) */
--stack_size=0x100
--heap_size=0x100
