/* Stand-in linker command file rm48l952.cmd of the TI ARM compiler (placeholder) */
--stack_size=0x100
--heap_size=0x100
