/* Stand-in linker command file 2838x_RAM_lnk_cpu2.cmd of the TI C2000 compiler (placeholder) */
--stack_size=0x100
--heap_size=0x100
