/* Stand-in linker command file 2838x_FLASH_lnk_cm.cmd of the TI ARM compiler (placeholder) */
--stack_size=0x100
--heap_size=0x100
