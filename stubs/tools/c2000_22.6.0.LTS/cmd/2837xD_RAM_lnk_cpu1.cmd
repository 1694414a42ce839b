/* Stand-in linker command file 2837xD_RAM_lnk_cpu1.cmd of the TI C2000 compiler (placeholder) */
--stack_size=0x100
--heap_size=0x100
