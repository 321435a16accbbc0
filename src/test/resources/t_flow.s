# RulesTest: branches, jumps, calls and error paths of the script engine.
set a 1
add a 2
if a 2 wrong
if a 3 right
label wrong
set r 1
end
area label right
set r 9
label right
frobnicate 1 2
call t_sub.s
call t_none.s
set c 1
goto nowhere
set c 2
