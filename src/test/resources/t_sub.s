set s 5
end
set s 6
