/* Stand-in linker command file tm4c123gh6pm.cmd of the TI ARM compiler (placeholder) */
--stack_size=0x100
--heap_size=0x100
