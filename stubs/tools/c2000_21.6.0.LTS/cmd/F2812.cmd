/* Stand-in linker command file F2812.cmd of the TI C2000 compiler (placeholder) */
--stack_size=0x100
--heap_size=0x100
