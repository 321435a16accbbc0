# The answer to the elder's question (value optionIndex: 0 yes, 1 no).
if optionIndex 1 refuse
say 伊恩 face0 left 交给我吧！
join 1
message 艾咪加入了队伍！
quest 0 1
set hunt 1
task 0
end
label refuse
say 村长 face1 right 这样啊……改变主意的话再来找我。
