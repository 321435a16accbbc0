# After winning the field monster's battle.
if hunt 1 report
end
label report
quest 0 2
set hunt 2
message 史莱姆被消灭了！回村子向村长报告吧。
