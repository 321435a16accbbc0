set q 2
