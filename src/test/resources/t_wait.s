message wait
set q 1
