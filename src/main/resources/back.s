# Top of the field: back to the village.
set entry 1
call village.s
